/*
 * Moves bindings on one key so that clashing OmniKey gestures and game mappings on that key each
 * end up on a distinct gesture. resolveAll and resolve fetch the active registry, run resolveKey,
 * and then call finish, which invalidates the detector, syncs the claimer and saves. resolveKey
 * marks every plain descriptor already used on the key as taken. It then hands out untaken entries
 * of buildGestureSequence from one shared iterator, first to surplus clash members and then to
 * game mappings, and stops once the sequence runs out.
 */
package dev.keyflow.binding;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;
import dev.keyflow.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;

/**
 * Resolves key conflicts without leaving OmniKey, by moving bindings to free gestures
 * on the same key.
 *
 * <p>Each key is diagnosed ({@link KeyInspection}) and then:
 * <ul>
 *   <li><strong>clashes</strong>: several OmniKey bindings on the same gesture. Only the first
 *       stays; the rest move to the next free gesture on the key. The action survives, its
 *       trigger moves. Clashes on combos are skipped.</li>
 *   <li><strong>others</strong>: game mappings on the key. Each is given the next free gesture
 *       as a {@link VanillaKeyAction}.</li>
 * </ul>
 * Every move is written to the log. The active profile is synced and saved afterwards.
 */
public final class SmartConflictResolver {

    private SmartConflictResolver() {
    }

    /**
     * Resolve every detected key conflict. Returns how many keys changed.
     */
    public static int resolveAll() {
        ProfileManager pm = KeyFlowMod.getProfileManager();
        // Without a profile manager or an active registry, both entry points return at once and
        // finish is skipped, so nothing is saved.
        BindingRegistry registry = pm != null ? pm.getActiveBindings() : null;
        if (registry == null) {
            return 0;
        }
        int count = 0;
        // The count is of keys that changed, not of bindings moved. finish runs once after the
        // loop, even when the count is 0.
        for (ConflictDetector.KeyConflict c : ConflictDetector.detectKeyConflicts(registry)) {
            if (resolveKey(registry, c.keyCode())) {
                count++;
            }
        }
        finish(pm);
        return count;
    }

    /**
     * Resolve the conflicts on one key. Returns whether anything changed.
     */
    public static boolean resolve(int keyCode) {
        ProfileManager pm = KeyFlowMod.getProfileManager();
        BindingRegistry registry = pm != null ? pm.getActiveBindings() : null;
        if (registry == null) {
            return false;
        }
        boolean changed = resolveKey(registry, keyCode);
        finish(pm);
        return changed;
    }

    /**
     * Reads the active bindings from pm again rather than taking a registry, and runs the
     * invalidate, sync and save steps in this order.
     */
    private static void finish(ProfileManager pm) {
        ConflictDetector.invalidate();
        VanillaKeybindClaimer.getInstance().sync(pm.getActiveBindings());
        ConfigSerializer.save(pm);
    }

    /**
     * Core resolver, public so tests can drive it with a plain registry.
     */
    public static boolean resolveKey(BindingRegistry registry, int keyCode) {
        if (registry == null) {
            return false;
        }
        // Computed once, before any binding is moved.
        KeyInspection.Result r = KeyInspection.of(registry, ConflictDetector.controlsMappings(), keyCode);

        // Bindings that are about to move still count as taken, so a freed gesture is never handed
        // out again in the same pass.
        Set<InputDescriptor> taken = new HashSet<>();
        for (KeyBinding b : registry.getAllBindings()) {
            if (!b.isUnbound() && !b.getDescriptor().isCombo()
                    && b.getDescriptor().getKeyCode() == keyCode) {
                taken.add(b.getDescriptor());
            }
        }
        // The filter runs lazily against taken, which does not change afterwards. Because the
        // sequence holds no duplicates, each gesture is given out at most once.
        Iterator<InputDescriptor> free = buildGestureSequence(keyCode).stream()
                .filter(d -> !taken.contains(d)).iterator();

        boolean changed = false;

        // OmniKey's own clashes: keep the first, move the rest to free gestures.
        // Clash groups on combos are left as they are.
        for (List<KeyBinding> group : r.clashes()) {
            // A combo group is skipped whole, because the free gestures are all plain descriptors
            // on keyCode.
            if (group.get(0).getDescriptor().isCombo()) {
                continue;
            }
            // group.get(0) keeps its gesture. For example, with single tap and double tap taken,
            // two extra members move to (keyCode, 0, HOLD_SHORT) and then (keyCode, 1,
            // SINGLE_TAP).
            for (KeyBinding b : group.subList(1, group.size())) {
                if (!free.hasNext()) {
                    KeyFlowMod.LOGGER.warn("[OmniKey] Resolve: no free gesture left on key {} for {}",
                            keyCode, b.getAction().getId());
                    // Returns immediately: the remaining clash members stay put and no game
                    // mapping is handled, but the moves already made are kept and reported.
                    return changed;
                }
                InputDescriptor to = free.next();
                // The old entry is removed by descriptor and action id, then re-added on the new
                // gesture with the same action, label, priority and hold trigger.
                registry.remove(b.getDescriptor(), b.getAction().getId());
                registry.addBinding(new KeyBinding(to, b.getAction(), b.getLabel(),
                        b.getPriority(), b.getHoldTrigger()));
                KeyFlowMod.LOGGER.info("[OmniKey] Resolve: moved '{}' from {} to {}",
                        b.getAction().getId(), b.getDescriptor(), to);
                changed = true;
            }
        }

        // Game mappings on this key: give each a free gesture.
        for (KeyMapping km : r.others()) {
            if (!free.hasNext()) {
                // Unlike the clash loop, running out here returns without logging a warning.
                return changed;
            }
            InputDescriptor to = free.next();
            String name = km.m_90860_();
            // The action id follows the same "keyflow:vanilla:" scheme used when game-key actions
            // are registered at startup.
            registry.addBinding(new KeyBinding(to, new VanillaKeyAction("keyflow:vanilla:" + name, name)));
            KeyFlowMod.LOGGER.info("[OmniKey] Resolve: gave '{}' {}", name, to);
            changed = true;
        }
        return changed;
    }

    /**
     * Every gesture offered on one key, in the order they are handed out. As many as
     * are needed get used.
     */
    private static List<InputDescriptor> buildGestureSequence(int keyCode) {
        // 22 descriptors; list order alone decides which free gesture a binding gets, because
        // resolveKey takes the entries from front to back.
        List<InputDescriptor> list = new ArrayList<>();
        list.add(new InputDescriptor(keyCode, 0, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 0, InteractionType.DOUBLE_TAP));
        list.add(new InputDescriptor(keyCode, 0, InteractionType.HOLD_SHORT));
        list.add(new InputDescriptor(keyCode, 1, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 0, InteractionType.TRIPLE_TAP));
        list.add(new InputDescriptor(keyCode, 2, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 0, InteractionType.HOLD_MEDIUM));
        list.add(new InputDescriptor(keyCode, 4, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 2, InteractionType.DOUBLE_TAP));
        list.add(new InputDescriptor(keyCode, 1, InteractionType.TRIPLE_TAP));
        list.add(new InputDescriptor(keyCode, 4, InteractionType.DOUBLE_TAP));
        list.add(new InputDescriptor(keyCode, 2, InteractionType.HOLD_SHORT));
        list.add(new InputDescriptor(keyCode, 4, InteractionType.HOLD_SHORT));
        list.add(new InputDescriptor(keyCode, 0, InteractionType.QUAD_TAP));
        list.add(new InputDescriptor(keyCode, 1, InteractionType.HOLD_SHORT));
        list.add(new InputDescriptor(keyCode, 2, InteractionType.TRIPLE_TAP));
        list.add(new InputDescriptor(keyCode, 4, InteractionType.TRIPLE_TAP));
        list.add(new InputDescriptor(keyCode, 6, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 6, InteractionType.DOUBLE_TAP));
        list.add(new InputDescriptor(keyCode, 5, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 3, InteractionType.SINGLE_TAP));
        list.add(new InputDescriptor(keyCode, 0, InteractionType.HOLD_LONG));
        return list;
    }
}
