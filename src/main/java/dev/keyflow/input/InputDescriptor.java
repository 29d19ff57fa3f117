/*
 * Describes one input gesture as a key code, a modifier bitmask and an interaction type, with
 * value equality so it can serve as a map key. Single-key descriptors come from the public
 * constructor or of(), which reject COMBO. Combos come only from combo(), which deduplicates,
 * sorts and validates the member keys before calling the private constructor. Mouse buttons and
 * wheel directions use negative synthetic codes so that they share one int space with keyboard
 * keys.
 */
package dev.keyflow.input;

import java.util.Arrays;
import java.util.Objects;

import org.lwjgl.glfw.GLFW;

/**
 * A physical input descriptor: a key code plus {@linkplain #getModifiers
 * held-modifier bitmask} plus {@linkplain #getInteractionType how it is
 * pressed}.
 *
 * <p>Most gestures are a single key. A <em>combo</em> is two or three keys
 * pressed together (e.g. G+H bound to one action): its
 * {@linkplain #getMembers sorted distinct member keys} take part in
 * equality/hash and in matching, while
 * {@link #getKeyCode() key code} stays the primary member (lowest key code)
 * so single-key consumers keep working.
 */
public final class InputDescriptor {

    /** Modifier flag constants — can be combined with |. */
    public static final int MOD_NONE  = 0;
    /**
     * Each flag is a distinct bit, so a mask of SHIFT|CTRL is 3.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CTRL  = 1 << 1;
    public static final int MOD_ALT   = 1 << 2;
    public static final int MOD_SUPER = 1 << 3;

    /**
     * Synthetic key codes for mouse-wheel directions so they can be used in
     * gestures like {@code ALT+SCROLL_UP}.
     */
    public static final int KEY_SCROLL_UP = -10;
    public static final int KEY_SCROLL_DOWN = -11;

    /** Synthetic key codes for mouse buttons 1–5, kept apart from keyboard
     *  and wheel codes. */
    public static final int KEY_MOUSE_1 = -100;
    /**
     * Mouse codes descend contiguously from -100 to -104; canBeComboMember relies on this range.
     */
    public static final int KEY_MOUSE_2 = -101;
    public static final int KEY_MOUSE_3 = -102;
    public static final int KEY_MOUSE_4 = -103;
    public static final int KEY_MOUSE_5 = -104;

    /** Key code of the trigger key (or the lowest combo member). */
    private final int keyCode;

    /** Bitmask of modifier flags (MOD_SHIFT | MOD_CTRL | …). */
    private final int modifiers;

    /** How the input is pressed. */
    private final InteractionType interactionType;

    /** COMBO only: sorted distinct member keys (empty for single-key). */
    private final int[] members;

    /** Maximum number of distinct keys in a combo. */
    public static final int MAX_COMBO_MEMBERS = 3;

    /**
     * Single-key descriptors always get an empty members array, which keeps equals and hashCode
     * consistent with combos.
     */
    public InputDescriptor(int keyCode, int modifiers, InteractionType interactionType) {
        this.keyCode = keyCode;
        this.modifiers = modifiers;
        this.interactionType = Objects.requireNonNull(interactionType, "interactionType");
        if (interactionType == InteractionType.COMBO) {
            throw new IllegalArgumentException(
                    "a combo is made with InputDescriptor.combo");
        }
        this.members = new int[0];
    }

    /**
     * Expects an array that is already sorted, distinct and non-empty, so the lowest key becomes
     * keyCode.
     */
    private InputDescriptor(int[] sortedMembers, int modifiers) {
        this.keyCode = sortedMembers[0];
        this.modifiers = modifiers;
        this.interactionType = InteractionType.COMBO;
        this.members = sortedMembers;
    }

    /**
     * Builds a combo from the distinct member keys pressed together, with the
     * given modifiers. Members must be two or three {@linkplain
     * #canBeComboMember combo-eligible} keys. Order of the input is
     * irrelevant — the stored member set is canonical.
     */
    public static InputDescriptor combo(int[] members, int modifiers) {
        // Input {72, 71, 72} becomes {71, 72}, so any press order yields the same descriptor.
        int[] m = Arrays.stream(Objects.requireNonNull(members, "members"))
                .distinct().sorted().toArray();
        // The size is checked after deduplication, so {5, 5} is rejected as a single member.
        if (m.length < 2 || m.length > MAX_COMBO_MEMBERS) {
            throw new IllegalArgumentException(
                    "a combo has 2 to " + MAX_COMBO_MEMBERS + " members: "
                            + Arrays.toString(members));
        }
        for (int k : m) {
            if (!canBeComboMember(k)) {
                throw new IllegalArgumentException("not a combo member: " + k);
            }
        }
        return new InputDescriptor(m, modifiers);
    }

    /**
     * Whether a key code may take part in a combo: mouse buttons 1–5 and
     * non-negative key codes outside 340–347 (the modifier keys). Other
     * negative codes (scroll, unknown keys) are excluded.
     */
    public static boolean canBeComboMember(int keyCode) {
        // KEY_MOUSE_5 (-104) is below KEY_MOUSE_1 (-100), hence the bounds in this order.
        if (keyCode >= KEY_MOUSE_5 && keyCode <= KEY_MOUSE_1) return true;
        // Wheel codes -10 and -11 fall here and are refused.
        if (keyCode < 0) return false;
        return keyCode < GLFW.GLFW_KEY_LEFT_SHIFT || keyCode > GLFW.GLFW_KEY_RIGHT_SUPER;
    }

    /**
     * Convenience: single-key descriptor without modifiers (the most common
     * case).
     */
    public static InputDescriptor of(int keyCode, InteractionType type) {
        return new InputDescriptor(keyCode, MOD_NONE, type);
    }

    public int getKeyCode() { return keyCode; }
    public int getModifiers() { return modifiers; }
    public InteractionType getInteractionType() { return interactionType; }

    /**
     * True if any bit of the argument is set, so hasModifier(MOD_SHIFT | MOD_CTRL) holds with
     * Shift alone.
     */
    public boolean hasModifier(int modifier) { return (modifiers & modifier) != 0; }

    /** Whether this descriptor is a multi-key combo. */
    public boolean isCombo() {
        return interactionType == InteractionType.COMBO;
    }

    /** The sorted distinct combo member keys (empty for single-key). */
    public int[] getMembers() {
        // Returns a copy, so callers cannot alter the stored members or the hash.
        return members.clone();
    }

    /** Whether the given key is part of this gesture (trigger or a member). */
    public boolean involves(int key) {
        // For combos the keyCode is also the lowest member, so the first check is redundant there
        // but covers single keys.
        if (keyCode == key) return true;
        for (int m : members) if (m == key) return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InputDescriptor)) return false;
        var that = (InputDescriptor) o;
        // Member arrays are compared by content; both are sorted, so equal sets compare equal.
        return keyCode == that.keyCode
                && modifiers == that.modifiers
                && interactionType == that.interactionType
                && Arrays.equals(members, that.members);
    }

    @Override
    public int hashCode() {
        // Uses every field that equals compares, so equal descriptors hash alike.
        return 31 * Objects.hash(keyCode, modifiers, interactionType)
                + Arrays.hashCode(members);
    }

    @Override
    public String toString() {
        // Modifiers print in binary, so Shift+Ctrl shows as "11".
        return "InputDescriptor{key=" + keyCode
                + ", mods=" + Integer.toBinaryString(modifiers)
                + ", type=" + interactionType
                + (members.length > 0 ? ", members=" + Arrays.toString(members) : "")
                + "}";
    }
}
