/*
 * Reports binding problems in two forms. The instance method detectConflicts scans the registry
 * for descriptors where at least two KeyFlow bindings share a priority. The static methods build
 * on KeyInspection over the game's current key mappings. detectKeyConflicts words each flagged
 * key's clash groups and other mappings as display labels. conflictedKeys memoizes the flagged key
 * set per registry instance in static fields shared by every caller. Two helpers count bindings on
 * a key and find single taps shadowed by multi-tap bindings on the same chord.
 */
package dev.keyflow.binding;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/**
 * Detects two kinds of conflict: KeyFlow↔KeyFlow (several bindings sharing a descriptor at the
 * same priority) and conflicts on physical keys found by {@link KeyInspection}.
 */
public final class ConflictDetector {

    // --- KeyFlow ↔ KeyFlow ---

    /** A KeyFlow↔KeyFlow conflict: several bindings on one descriptor at the same priority. */
    public record Conflict(InputDescriptor descriptor, List<KeyBinding> conflicting) {}

    /** Find every descriptor with several KeyFlow bindings at the same priority. */
    public List<Conflict> detectConflicts(BindingRegistry registry) {
        if (registry == null) return Collections.emptyList();

        List<Conflict> conflicts = new ArrayList<>();
        // Every binding is visited, so a descriptor with n bindings is examined n times; the
        // alreadyReported check keeps one Conflict per descriptor.
        for (KeyBinding binding : registry.getAllBindings()) {
            InputDescriptor descriptor = binding.getDescriptor();
            List<KeyBinding> all = registry.getBindings(descriptor);
            if (all.size() <= 1) continue;

            // Only ties at the same priority are real conflicts.
            Map<Integer, List<KeyBinding>> byPriority = new LinkedHashMap<>();
            for (KeyBinding b : all) {
                byPriority.computeIfAbsent(b.getPriority(), k -> new ArrayList<>()).add(b);
            }
            for (Map.Entry<Integer, List<KeyBinding>> entry : byPriority.entrySet()) {
                if (entry.getValue().size() < 2) continue;
                boolean alreadyReported = conflicts.stream()
                        .anyMatch(c -> c.descriptor().equals(descriptor));
                if (!alreadyReported) {
                    // The Conflict lists only the tied bindings, not those at other priorities.
                    conflicts.add(new Conflict(descriptor, Collections.unmodifiableList(entry.getValue())));
                }
                // One tied priority is enough, so the scan stops at the first group of two or
                // more.
                break;
            }
        }
        return Collections.unmodifiableList(conflicts);
    }

    // --- Vanilla ↕ KeyFlow ---

    /** A {@link KeyInspection} rendered for display: the physical key and one label per claimant. */
    public record KeyConflict(int keyCode, String keyName, List<String> labels) {}

    /** Every key whose control needs attention, worded for display — from the same
     *  {@link KeyInspection} the key panel shows. */
    public static List<KeyConflict> detectKeyConflicts(BindingRegistry reg) {
        KeyMapping[] mappings = controlsMappings();
        List<KeyConflict> out = new ArrayList<>();
        // Each flagged key is inspected again to build its labels. Keys that end up with no labels
        // are skipped below rather than reported empty.
        for (int keyCode : KeyInspection.conflictedKeys(reg, mappings)) {
            KeyInspection.Result r = KeyInspection.of(reg, mappings, keyCode);
            List<String> labels = new ArrayList<>();
            for (List<KeyBinding> group : r.clashes()) {
                String gesture = VanillaKeybindClaimer.formatGestureLabel(
                        group.get(0).getDescriptor());
                for (KeyBinding b : group) labels.add(gesture + ": " + b.getAction().getDisplayName());
            }
            for (KeyMapping km : r.others()) {
                // Mappings in others are labelled as outside this profile, since KeyInspection
                // excludes any mapping fired by a binding on the key.
                labels.add(Component.m_237115_(km.m_90860_())
                        .getString() + " (not in this profile)");
            }
            if (labels.isEmpty()) continue;
            out.add(new KeyConflict(keyCode, getKeyName(keyCode), labels));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * The memo is compared by registry identity, so a different registry instance always
     * recomputes. Changes inside the same registry are only seen after the time window or after
     * invalidate.
     */
    private static BindingRegistry cachedFor;
    /** Short-lived {@link #conflictedKeys} cache: recomputed when the registry changes or after
     *  a quarter second. */
    private static Set<Integer> cachedKeys = Set.of();
    private static long cachedAt;

    /**
     * The physical keys whose control needs attention, from the {@link KeyInspection} conflict
     * test the key panel also uses.
     */
    public static Set<Integer> conflictedKeys(BindingRegistry reg) {
        long now = Util.m_137550_();
        // Example: with cachedAt = 1000 and the same registry, now = 1250 reuses the memo, while
        // now = 1251 rebuilds it.
        if (reg != cachedFor || now - cachedAt > 250L) {
            cachedKeys = Collections.unmodifiableSet(
                    KeyInspection.conflictedKeys(reg, controlsMappings()));
            cachedFor = reg;
            cachedAt = now;
        }
        return cachedKeys;
    }

    /** Drop the {@link #conflictedKeys} memo — for when the key set changes behind the registry. */
    public static void invalidate() {
        // Clearing cachedFor fails the identity test on the next call, which forces a rebuild
        // regardless of the timestamp.
        cachedFor = null;
    }

    /** The game's key mappings, or an empty array when the game controls are unavailable. */
    static KeyMapping[] controlsMappings() {
        VanillaKeybindClaimer.GameControls controls = VanillaKeybindClaimer.gameControls();
        // An empty array lets KeyInspection still judge KeyFlow bindings on their own, treating
        // every tied pair as competing.
        return controls != null ? controls.keyMappings() : new KeyMapping[0];
    }

    /** Readable name for a key code; mouse buttons -100..-104 read as M1..M5. */
    private static String getKeyName(int keyCode) {
        // Example: -100 gives -(-100) - 99 = 1, so "M1"; -104 gives "M5".
        if (keyCode >= InputDescriptor.KEY_MOUSE_5 && keyCode <= InputDescriptor.KEY_MOUSE_1) return "M" + (-keyCode - 99);
        try {
            return InputConstants.Type.KEYSYM
                    .m_84895_(keyCode).m_84875_().getString();
        } catch (Exception e) {
            // Any failure in the key lookup falls back to "Key " followed by the raw code.
            return "Key " + keyCode;
        }
    }

    public boolean hasConflicts(BindingRegistry registry) {
        // This uses the key-based check, not detectConflicts, so it agrees with what the key panel
        // flags.
        return !detectKeyConflicts(registry).isEmpty();
    }

    /** Number of distinct bound KeyFlow bindings whose descriptor involves {@code keyCode}. */
    public static int getBindingCountForKey(int keyCode, BindingRegistry registry) {
        if (registry == null) return 0;
        // Counts over the deduped getAllBindings list, so a binding counts once however its
        // descriptor involves the key.
        return (int) registry.getAllBindings().stream()
            .filter(b -> b.getDescriptor().involves(keyCode) && !b.isUnbound())
            .count();
    }

    /**
     * Bindings whose trigger is {@code SINGLE_TAP}, where the same key and modifiers also have a
     * double, triple or quad tap binding — returned so the UI can warn the user.
     *
     * <p>Different modifier sets (e.g. plain {@code x} vs. Shift+{@code x}) are independent
     * chords for tap-counting purposes, so they don't shadow each other.
     */
    public static List<KeyBinding> getShadowedBindings(BindingRegistry registry) {
        if (registry == null) return List.of();
        List<KeyBinding> shadowed = new ArrayList<>();
        for (KeyBinding binding : registry.getAllBindings()) {
            if (binding.isUnbound()) continue;
            if (binding.getDescriptor().getInteractionType()
                    != InteractionType.SINGLE_TAP) continue;
            int keyCode = binding.getDescriptor().getKeyCode();
            int mods = binding.getDescriptor().getModifiers();
            // The sibling search rescans every binding for each single tap, so the cost is
            // quadratic in the binding count.
            boolean hasSiblingMultiTap = registry.getAllBindings().stream().anyMatch(b ->
                !b.isUnbound()
                && b.getDescriptor().getKeyCode() == keyCode
                && b.getDescriptor().getModifiers() == mods
                && (b.getDescriptor().getInteractionType() == InteractionType.DOUBLE_TAP
                    || b.getDescriptor().getInteractionType() == InteractionType.TRIPLE_TAP
                    || b.getDescriptor().getInteractionType() == InteractionType.QUAD_TAP));
            if (hasSiblingMultiTap) shadowed.add(binding);
        }
        return shadowed;
    }
}
