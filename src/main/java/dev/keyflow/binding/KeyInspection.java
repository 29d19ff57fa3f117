/*
 * Builds a picture of one physical key from the registry and the game's key mappings, recomputing
 * everything on each call with no stored state. of gathers the bound bindings whose descriptor
 * involves the key and splits the mappings on that key into moved and others. It then asks clashes
 * for tied top-priority groups. conflictedKeys reuses clashes over all bindings and adds keys
 * crowded by unmanaged mappings. BindingMatcher.highestPriority decides the tie, and KeyMapping
 * conflict contexts decide whether tied bindings really compete.
 */
package dev.keyflow.binding;

import dev.keyflow.action.ActionExecutor;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.compatibility.GuiCompatibilityManager;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.KeyOwnership;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;

/**
 * What a physical key carries: every bound KeyFlow binding whose gesture involves the key, every
 * vanilla mapping on that key, and every such mapping KeyFlow has moved — alongside the clash
 * groups of bindings that compete. Derived from live state on every call.
 */
public final class KeyInspection {

    /**
     * A vanilla mapping on this key that KeyFlow has moved, with the gestures it is now bound to.
     */
    public record Moved(KeyMapping mapping, List<InputDescriptor> now) {}

    /**
     * others and moved never share a mapping. Neither holds a mapping that an active binding on
     * this key fires.
     */
    public record Result(List<KeyBinding> active,
                         List<KeyMapping> others,
                         List<Moved> moved,
                         List<List<KeyBinding>> clashes) {

        /** Rows the key panel lists: KeyFlow's bindings, other vanilla mappings on the key, and
         *  moved mappings. */
        public int rows() {
            return active.size() + others.size() + moved.size();
        }

        /**
         * Whether this key's control needs attention: KeyFlow bindings that clash, or a vanilla
         * mapping on the key sharing it with at least one other claimant.
         */
        public boolean hasConflicts() {
            // Example: one other mapping and no active binding is fine. One other plus one active
            // binding, or two others, needs attention.
            return !clashes.isEmpty()
                    || (!others.isEmpty() && others.size() + active.size() >= 2);
        }
    }

    private KeyInspection() {}

    /**
     * Inspect a physical key: the bound KeyFlow bindings involving it, the vanilla mappings on it
     * (split into moved and others), and the clashes among the bindings.
     */
    public static Result of(BindingRegistry reg, KeyMapping[] mappings, int keyCode) {
        List<KeyBinding> active = new ArrayList<>();
        // Vanilla mappings fired by a binding on this key are not listed as competitors.
        Set<String> firedFromHere = new HashSet<>();
        // With a null registry there are no active bindings and nothing is excluded as fired from
        // here.
        if (reg != null) {
            for (KeyBinding b : reg.getAllBindings()) {
                if (b.getDescriptor().involves(keyCode) && !b.isUnbound()) {
                    active.add(b);
                    if (b.getAction() instanceof VanillaKeyAction vka)
                        firedFromHere.add(vka.getTargetKeyMappingName());
                }
            }
        }

        List<KeyMapping> others = new ArrayList<>();
        List<Moved> moved = new ArrayList<>();
        if (mappings != null) {
            for (KeyMapping km : mappings) {
                // Null entries, mappings for which m_90862_() is true, and mappings not on this
                // key are skipped.
                if (km == null || km.m_90862_() || !ActionExecutor.matchesKey(km.getKey(), keyCode)) continue;
                // GUI-scoped mappings are handled by GuiCompatibilityManager and are not listed.
                if (GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
                // A mapping fired by a binding on this key is already shown through that binding.
                if (firedFromHere.contains(km.m_90860_())) continue;
                // Destinations cover every gesture that fires the mapping, on any key, not only
                // this one.
                if (KeyOwnership.isMoved(reg, km)) moved.add(new Moved(km, destinations(reg, km.m_90860_())));
                else others.add(km);
            }
        }
        // Clashes are computed only among the active bindings, so they are limited to gestures
        // involving this key.
        return new Result(active, others, moved, clashes(active, mappings));
    }

    /**
     * Groups of top-priority bindings sharing a gesture in which at least two compete.
     */
    private static List<List<KeyBinding>> clashes(List<KeyBinding> bindings,
                                                  KeyMapping[] mappings) {
        Map<InputDescriptor, List<KeyBinding>> byGesture = new LinkedHashMap<>();
        // Grouping is by exact descriptor, so bindings on different modifiers or tap counts never
        // form a clash group.
        for (KeyBinding b : bindings)
            byGesture.computeIfAbsent(b.getDescriptor(),
                    d -> new ArrayList<>()).add(b);
        List<List<KeyBinding>> out = new ArrayList<>();
        for (List<KeyBinding> group : byGesture.values()) {
            List<KeyBinding> top = BindingMatcher.highestPriority(group);
            // Example: a gesture with priorities 2, 2, 1 narrows to the two 2s, and that pair is
            // kept only if anyTwoCompete agrees.
            if (top.size() > 1 && anyTwoCompete(top, mappings)) out.add(top);
        }
        return out;
    }

    /**
     * Whether any two of a tied group compete: a pair competes when either has no vanilla mapping
     * to judge by, or when their mappings' {@link KeyMapping#getKeyConflictContext() conflict
     * contexts} overlap.
     */
    private static boolean anyTwoCompete(List<KeyBinding> group, KeyMapping[] mappings) {
        // Returns on the first competing pair. A false result requires every pair to have
        // resolvable mappings with non-conflicting contexts.
        for (int i = 0; i < group.size(); i++) {
            for (int j = i + 1; j < group.size(); j++) {
                KeyMapping first = mappingOf(group.get(i), mappings);
                KeyMapping second = mappingOf(group.get(j), mappings);
                // No mapping to judge by → can't prove they're separable, so treat them as competing.
                if (first == null || second == null
                        || first.getKeyConflictContext().conflicts(second.getKeyConflictContext()))
                    return true;
            }
        }
        return false;
    }

    /** The vanilla mapping a binding fires, or {@code null} (KeyFlow-native, or unresolvable). */
    private static KeyMapping mappingOf(KeyBinding b, KeyMapping[] mappings) {
        // Only VanillaKeyAction bindings can resolve, so any other binding always counts as
        // competing in anyTwoCompete.
        if (!(b.getAction() instanceof VanillaKeyAction vka) || mappings == null) return null;
        for (KeyMapping km : mappings)
            if (km != null && km.m_90860_().equals(vka.getTargetKeyMappingName())) return km;
        return null;
    }

    /**
     * The physical keys whose control needs attention. KeyFlow clash groups contribute the keys
     * they fire (every part of a combo); unmanaged vanilla mappings contribute their key when two or
     * more share it, or when a KeyFlow binding also uses it.
     */
    public static Set<Integer> conflictedKeys(BindingRegistry reg,
                                              KeyMapping[] mappings) {
        Set<Integer> keys = new LinkedHashSet<>();
        List<KeyBinding> all = new ArrayList<>();
        if (reg != null)
            for (KeyBinding b : reg.getAllBindings()) if (!b.isUnbound()) all.add(b);
        for (List<KeyBinding> group : clashes(all, mappings)) {
            InputDescriptor d = group.get(0).getDescriptor();
            // A combo clash flags every member key; a clash on a two-key combo adds both keys.
            if (d.isCombo()) {
                for (int m : d.getMembers()) keys.add(m);
            } else {
                keys.add(d.getKeyCode());
            }
        }
        if (mappings != null) {
            Set<Integer> bound = new HashSet<>();
            // bound collects every key any bound binding uses, for the shared-key rule below.
            for (KeyBinding b : all) {
                InputDescriptor d = b.getDescriptor();
                if (d.isCombo()) for (int m : d.getMembers()) bound.add(m);
                else bound.add(d.getKeyCode());
            }
            // Count unmanaged, non-GUI-scoped vanilla mappings per key not already flagged.
            Map<Integer, Integer> unmanaged = new LinkedHashMap<>();
            for (KeyMapping km : mappings) {
                if (km == null || km.m_90862_() || GuiCompatibilityManager.getInstance().isGuiScoped(km)) continue;
                int code = KeyOwnership.mappingKeyCode(km);
                // Mappings whose code is -1 are not counted. Keys already flagged by a clash are
                // not recounted, and managed mappings are excluded.
                if (code != -1 && !keys.contains(code) && !KeyOwnership.isManaged(reg, km.m_90860_()))
                    unmanaged.merge(code, 1, Integer::sum);
            }
            unmanaged.forEach((key, count) -> {
                // Example: two unmanaged mappings on key K flag K. A single unmanaged mapping
                // flags K only if some bound binding also uses K.
                if (count >= 2 || bound.contains(key)) keys.add(key);
            });
        }
        // Clash keys come first, then unmanaged keys in mapping order, because the set is linked.
        return keys;
    }

    /** Gestures of the bound bindings that fire a vanilla mapping. */
    private static List<InputDescriptor> destinations(BindingRegistry reg,
                                                      String mappingName) {
        List<InputDescriptor> out = new ArrayList<>();
        if (reg == null) return out;
        for (KeyBinding b : reg.getAllBindings()) {
            // Unbound bindings are skipped, so an unbound binding for the mapping lists no
            // destination.
            if (!b.isUnbound() && b.getAction() instanceof VanillaKeyAction vka
                    && mappingName.equals(vka.getTargetKeyMappingName()))
                out.add(b.getDescriptor());
        }
        return out;
    }
}
