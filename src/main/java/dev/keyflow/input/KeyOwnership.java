/*
 * Answers, for one key and its held modifiers, how the registry's bindings split that key between
 * OmniKey's gesture handling and vanilla's own handling. Every question is answered by a fresh
 * scan of reg.getAllBindings() that skips unbound entries, so nothing is cached and the answer
 * follows the registry at call time. decide builds a Decision from effectiveModifiers and
 * combosWith. blocksNative adds the per-control checks (managed, in place, modifiers, priority) on
 * top before falling back to that Decision. A null registry makes every scan find nothing: no
 * effective modifiers, no combos, nothing managed and nothing blocked.
 */
package dev.keyflow.input;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.compatibility.GuiCompatibilityManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * Who owns a vanilla {@link KeyMapping}'s key, and whether OmniKey's timing
 * engine must stand down so the mapping works the vanilla way.
 *
 * <p>A control is <em>in place</em> when a plain single-tap binding for it sits
 * on its own key with its own modifiers. Otherwise the player moved it and
 * vanilla's handling of its key is held back. An in-place control is also held
 * back when the effective modifiers differ from its own, when another binding
 * on the same gesture outranks it, or when the key carries exclusive gestures
 * or combos.</p>
 */
public final class KeyOwnership {

    /**
     * Only static members; the class is never instantiated.
     */
    private KeyOwnership() {}

    /** What a key does after a gesture has fired. */
    public enum Mode {
        /** Decide from what else the key has to offer. */
        AUTO,
        /** Fire the gesture and pass the key on to vanilla. */
        PASSTHROUGH,
        /** Fire the gesture only; OmniKey keeps the key to itself. */
        EXCLUSIVE
    }

    /**
     * The settled answer for one key with its current mods held: what OmniKey
     * does with it and why.
     */
    public record Decision(
            int keyCode,
            /** Held modifiers once modifier keys have effect for the key: {@code 0} unless a binding uses them. */
            int effectiveMods,
            /** Fire the gesture and pass the key on to vanilla. */
            boolean passthrough,
            /** Deepest tap count bound on the key: 1 none, 2 double, 3 triple, 4 quad. */
            int maxTapCount,
            /** Held tiers bound on the key, in enum order. */
            List<InteractionType> holdTiers,
            /** A plain single-tap bound on the key. */
            boolean hasSingleTap,
            /** The key carries a combo the same held modifiers can form. */
            boolean comboMember) {

        /**
         * maxTapCount starts at 1 in decide, so 1 means no multi-tap binding and any value of 2 or
         * more means at least a double tap is bound.
         */
        public boolean hasMultiTap() { return maxTapCount >= 2; }

        public boolean hasHolds() { return !holdTiers.isEmpty(); }

        public boolean hasGestures() { return hasMultiTap() || hasHolds(); }

        /** OmniKey claims the key from vanilla: gestures are bound and the key is not passed through. */
        public boolean exclusive() {
            // A key with only a single tap is never exclusive, even in EXCLUSIVE mode, because
            // without gestures the passthrough flag is not consulted.
            return hasGestures() && !passthrough;
        }

        /**
         * Vanilla must not run its own handling for a matching press or release:
         * the key is exclusive, or a combo owns it.
         */
        public boolean holdsBackVanilla() {
            // Combo membership holds vanilla back even when passthrough is set or no gesture is
            // bound at all.
            return exclusive() || comboMember;
        }

        /** {@code keyCode} at {@code type} with the same effective modifiers. */
        public InputDescriptor descriptor(InteractionType type) {
            return new InputDescriptor(keyCode, effectiveMods, type);
        }
    }

    // ---------------------------------------------------------------- keys

    /**
     * Held modifiers that count for {@code keyCode}: {@code heldMods} when a
     * non-combo binding on the key uses exactly those modifiers and can fire in
     * the world, otherwise {@code 0}.
     */
    public static int effectiveModifiers(BindingRegistry reg, int keyCode, int heldMods) {
        // The loop can only ever return heldMods itself, so a partial match still yields 0, such
        // as a ctrl binding while ctrl and shift (3) are held.
        if (heldMods == 0 || reg == null) return 0;
        for (KeyBinding b : reg.getAllBindings()) {
            if (b.isUnbound()) continue;
            InputDescriptor d = b.getDescriptor();
            // Example: with ctrl (2) held and only a plain binding on the key, this returns 0, so
            // the press is treated as the bare key. Add a ctrl binding that can fire in the world
            // and it returns 2.
            if (!d.isCombo() && d.getKeyCode() == keyCode
                    && d.getModifiers() == heldMods && canFireInWorld(b)) return heldMods;
        }
        return 0;
    }

    /**
     * True when the binding can fire in the world. A binding on a GUI-scoped
     * vanilla mapping cannot; a binding whose mapping is missing can only while
     * the game controls are unavailable.
     */
    public static boolean canFireInWorld(KeyBinding b) {
        // Only vanilla-mapping actions are restricted; every other action counts as able to fire.
        if (!(b.getAction() instanceof VanillaKeyAction vka)) return true;
        KeyMapping km = vka.getTargetKeyMapping();
        if (km == null) return VanillaKeybindClaimer.gameControls() == null;
        return !GuiCompatibilityManager.getInstance().isGuiScoped(km);
    }

    public static Decision decide(BindingRegistry reg, int keyCode, int heldMods) {
        // A null registry falls back to AUTO, though with no bindings found the mode changes
        // nothing.
        return decide(reg, keyCode, heldMods, reg != null ? reg.getKeyMode(keyCode) : Mode.AUTO);
    }

    /**
     * Collects, from bindings on exactly keyCode and the effective modifiers, the deepest tap
     * count, the held tiers and whether a single tap exists, then settles passthrough from the
     * mode.
     */
    private static Decision decide(BindingRegistry reg, int keyCode, int heldMods, Mode mode) {
        int em = effectiveModifiers(reg, keyCode, heldMods);
        int maxTap = 1;
        // An EnumSet iterates in declaration order, which gives Decision.holdTiers its enum order;
        // List.copyOf then fixes that order in an unmodifiable list.
        Set<InteractionType> tiers = EnumSet.noneOf(InteractionType.class);
        boolean single = false;
        boolean heldTypeSingle = false; // a single tap driving a continuous vanilla action
        if (reg != null) for (KeyBinding b : reg.getAllBindings()) {
            if (b.isUnbound()) continue;
            InputDescriptor d = b.getDescriptor();
            // Matching uses em rather than heldMods: with ctrl held but only plain bindings on the
            // key, em is 0, so the plain bindings describe the key.
            if (d.getKeyCode() != keyCode || d.getModifiers() != em) continue;
            InteractionType t = d.getInteractionType();
            switch (t) {
                case SINGLE_TAP -> {
                    single = true;
                    if (b.getAction() instanceof VanillaKeyAction vka
                            && VanillaKeyAction.isContinuousGameplayAction(vka.getTargetKeyMappingName())) {
                        heldTypeSingle = true;
                    }
                }
                // Example: a double tap and a quad tap bound on the key give maxTap 4; binding
                // HOLD_SHORT and HOLD_LONG puts both into tiers.
                case DOUBLE_TAP -> maxTap = Math.max(maxTap, 2);
                case TRIPLE_TAP -> maxTap = Math.max(maxTap, 3);
                case QUAD_TAP -> maxTap = Math.max(maxTap, 4);
                case HOLD_SHORT, HOLD_MEDIUM, HOLD_LONG, HOLD_VERY_LONG -> tiers.add(t);
                // Any other interaction type leaves every count unchanged.
                default -> {}
            }
        }
        // In AUTO, only a single tap driving a continuous vanilla action turns passthrough on, and
        // EXCLUSIVE never does. Example: AUTO with such a single tap plus a double tap gives
        // passthrough true, so exclusive() is false and vanilla still gets the key.
        boolean passthrough = mode == Mode.PASSTHROUGH
                || (mode == Mode.AUTO && heldTypeSingle);
        // Membership is tested with heldMods, not em, so a combo needing modifiers that no plain
        // binding uses still counts.
        boolean member = !combosWith(reg, keyCode, heldMods).isEmpty();
        return new Decision(keyCode, em, passthrough, maxTap, List.copyOf(tiers), single, member);
    }

    /**
     * Combos involving this key. With modifiers held, the combos using exactly
     * those modifiers when there are any; otherwise the combos without
     * modifiers.
     */
    public static List<InputDescriptor> combosWith(BindingRegistry reg, int keyCode, int heldMods) {
        // Both buckets fill in one pass; the contains checks drop a descriptor that several
        // bindings share.
        List<InputDescriptor> exact = new ArrayList<>();
        List<InputDescriptor> plain = new ArrayList<>();
        if (reg == null) return plain;
        for (KeyBinding b : reg.getAllBindings()) {
            if (b.isUnbound()) continue;
            InputDescriptor d = b.getDescriptor();
            if (!d.isCombo() || !d.involves(keyCode)) continue;
            if (d.getModifiers() == heldMods && !exact.contains(d)) exact.add(d);
            if (d.getModifiers() == 0 && !plain.contains(d)) plain.add(d);
        }
        // Example: with shift (1) held and combos at mods 1 and 0, exact is returned. With shift
        // held but only plain combos, plain is the fallback. With nothing held, plain is returned.
        return heldMods != 0 && !exact.isEmpty() ? exact : plain;
    }

    /** The mode AUTO settles to for a key with no modifiers held. */
    public static Mode defaultMode(BindingRegistry reg, int keyCode) {
        // Only passthrough is read, so a key with no gestures reports EXCLUSIVE unless a
        // continuous single tap makes it pass through.
        return decide(reg, keyCode, 0, Mode.AUTO).passthrough()
                ? Mode.PASSTHROUGH : Mode.EXCLUSIVE;
    }

    public static int mappingKeyCode(KeyMapping km) {
        // km must not be null; its key is encoded by keyCode below.
        return keyCode(km.getKey());
    }

    /** Keyboard keys keep their code, mouse buttons map to {@code -100 - button}, anything else is {@code -1}. */
    public static int keyCode(InputConstants.Key key) {
        // -1 is the value callers test for "no real key"; it covers null and keys equal to
        // InputConstants.f_84822_. Example: mouse button 0 gives -100 and button 2 gives -102.
        if (key == null || key.equals(InputConstants.f_84822_)) return -1;
        if (key.m_84868_() == InputConstants.Type.MOUSE) return -100 - key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.KEYSYM) return key.m_84873_();
        return -1;
    }

    /** The mapping's Forge key modifier as a modifier mask: shift 1, ctrl 2, alt 4. */
    public static int mappingModifiers(KeyMapping km) {
        KeyModifier m = km.getKeyModifier();
        // A mapping carries one KeyModifier, so the result is 0, 1, 2 or 4, never a combination;
        // the bits match ModifierTracker's mask.
        if (m == KeyModifier.CONTROL) return InputDescriptor.MOD_CTRL;
        if (m == KeyModifier.SHIFT) return InputDescriptor.MOD_SHIFT;
        if (m == KeyModifier.ALT) return InputDescriptor.MOD_ALT;
        return 0;
    }

    /** OmniKey bindings whose action names {@code mappingName}, across all their gestures. */
    public static List<KeyBinding> bindingsFor(BindingRegistry reg, String mappingName) {
        List<KeyBinding> out = new ArrayList<>();
        // Null inputs give an empty, mutable list.
        if (reg == null || mappingName == null) return out;
        for (KeyBinding b : reg.getAllBindings()) {
            if (b.isUnbound()) continue;
            if (!(b.getAction() instanceof VanillaKeyAction vka)) continue;
            if (!mappingName.equals(vka.getTargetKeyMappingName())) continue;
            out.add(b);
        }
        return out;
    }

    /**
     * True when the control is managed by OmniKey: the registry knows the
     * mapping, or a live binding targets it.
     */
    public static boolean isManaged(BindingRegistry reg, String mappingName) {
        // bindingsFor is scanned only when the registry does not already know the name.
        return reg != null && (reg.isKnownMapping(mappingName)
                || !bindingsFor(reg, mappingName).isEmpty());
    }

    /**
     * True when a SINGLE_TAP binding for the control sits on the control's own
     * key with the control's own modifiers.
     */
    public static boolean isInPlace(BindingRegistry reg, KeyMapping km) {
        int code = mappingKeyCode(km);
        // A mapping with no real key can never be in place.
        if (code == -1) return false;
        int mods = mappingModifiers(km);
        // Only bindings whose action targets this control are checked, so a single tap on the same
        // key for another action does not count.
        for (KeyBinding b : bindingsFor(reg, km.m_90860_())) {
            InputDescriptor d = b.getDescriptor();
            if (d.getInteractionType() == InteractionType.SINGLE_TAP
                    && d.getKeyCode() == code && d.getModifiers() == mods) return true;
        }
        return false;
    }

    /** True when a managed control with a real key is not in place. */
    public static boolean isMoved(BindingRegistry reg, KeyMapping km) {
        // Example: a control on key K whose only binding is a double tap on K is managed, has a
        // key and is not in place, so it counts as moved.
        return km != null && isManaged(reg, km.m_90860_())
                && mappingKeyCode(km) != -1 && !isInPlace(reg, km);
    }

    /**
     * Whether vanilla should skip its own handling of {@code km}'s key: the
     * control is managed and either moved, reached with other effective
     * modifiers, outranked on its own gesture, or on a key whose decision holds
     * vanilla back.
     */
    public static boolean blocksNative(BindingRegistry reg, KeyMapping km, int heldMods) {
        if (reg == null || km == null) return false;
        if (!isManaged(reg, km.m_90860_())) return false;
        int code = mappingKeyCode(km);
        if (code == -1) return false;
        // The in-place test comes first, so the checks below only run for a control whose own
        // single tap sits on its own key. A moved control is blocked whatever is held.
        if (!isInPlace(reg, km)) return true;
        // The held modifiers reach the key as something other than the control's own modifiers.
        if (effectiveModifiers(reg, code, heldMods) != mappingModifiers(km)) return true;
        // Another binding on the control's own gesture has a higher priority.
        if (isOutranked(reg, km)) return true;
        // Example: an in-place control whose key also has a hold tier bound in EXCLUSIVE mode is
        // blocked here.
        return decide(reg, code, heldMods).holdsBackVanilla();
    }

    /**
     * True when some binding on the control's own single-tap gesture has a
     * higher priority than the control's own bindings there.
     */
    public static boolean isOutranked(BindingRegistry reg, KeyMapping km) {
        int code = mappingKeyCode(km);
        // Equality with a binding's descriptor needs the exact key, modifiers and SINGLE_TAP.
        InputDescriptor own = new InputDescriptor(
                code, mappingModifiers(km), InteractionType.SINGLE_TAP);
        // MIN_VALUE means none of the control's bindings sits on its own gesture, and the method
        // then returns false. A null reg also stops here, because bindingsFor returns an empty
        // list, so getBindings is never reached with null.
        int mine = Integer.MIN_VALUE;
        for (KeyBinding b : bindingsFor(reg, km.m_90860_())) {
            if (b.getDescriptor().equals(own)) mine = Math.max(mine, b.getPriority());
        }
        if (mine == Integer.MIN_VALUE) return false;
        // Only a strictly higher priority outranks; a tie leaves the control in charge.
        for (KeyBinding b : reg.getBindings(own)) {
            if (!b.isUnbound() && b.getPriority() > mine) return true;
        }
        return false;
    }

    /**
     * True when {@code gesture} is exactly the control's own key and modifiers
     * as a single tap, and nothing keeps vanilla from handling it.
     */
    public static boolean deliveredNatively(BindingRegistry reg, KeyMapping km,
                                            InputDescriptor gesture) {
        if (km == null || gesture == null) return false;
        if (gesture.getInteractionType() != InteractionType.SINGLE_TAP) return false;
        if (gesture.getKeyCode() != mappingKeyCode(km)) return false;
        // Example: a ctrl single tap on K stops here for a mapping on K with no modifier. The
        // gesture's own modifiers then serve as the held modifiers for blocksNative.
        if (gesture.getModifiers() != mappingModifiers(km)) return false;
        return !blocksNative(reg, km, gesture.getModifiers());
    }
}
