/*
 * Builds the held-modifier mask that the ownership checks use, preferring a live keyboard query
 * over KeyStateTracker's press records. Each modifier family is answered on its own by down, and
 * currentModifiersExcluding clears the family of the key being pressed so that a lone modifier
 * press reads as unmodified.
 */
package dev.keyflow.input;

import java.util.function.IntFunction;

import org.lwjgl.glfw.GLFW;

/**
 * Knows which modifier keys are held.
 *
 * <p>The keyboard is asked first; when it gives no answer for a modifier, the
 * state recorded by {@link KeyStateTracker} is used.</p>
 */
public final class ModifierTracker {

    private final KeyStateTracker keyState;
    private final IntFunction<Boolean> keyboard;

    public ModifierTracker(KeyStateTracker keyState) {
        // The default keyboard always answers null, so only recorded presses count.
        this(keyState, k -> null);
    }

    public ModifierTracker(KeyStateTracker keyState, IntFunction<Boolean> keyboard) {
        this.keyState = keyState;
        this.keyboard = keyboard;
    }

    /** Held modifiers as a mask: shift 1, ctrl 2, alt 4, super 8. */
    public int currentModifiers() {
        // Example: left ctrl and right shift held give 2 | 1 = 3; adding super gives 11.
        int mods = 0;
        if (down(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT, keyState.isShiftDown())) {
            mods |= InputDescriptor.MOD_SHIFT;
        }
        if (down(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL, keyState.isCtrlDown())) {
            mods |= InputDescriptor.MOD_CTRL;
        }
        if (down(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT, keyState.isAltDown())) {
            mods |= InputDescriptor.MOD_ALT;
        }
        if (down(GLFW.GLFW_KEY_LEFT_SUPER, GLFW.GLFW_KEY_RIGHT_SUPER, keyState.isSuperDown())) {
            mods |= InputDescriptor.MOD_SUPER;
        }
        return mods;
    }

    /** The keyboard's state when both keys answer, otherwise the recorded state. */
    private boolean down(int left, int right, boolean recorded) {
        Boolean l = keyboard.apply(left);
        Boolean r = keyboard.apply(right);
        // One null side sends the whole pair to the recorded state, even when the other side
        // answered true.
        if (l == null || r == null) return recorded;
        return l || r;
    }

    /** As {@link #currentModifiers()}, minus a modifier's own press, so it cannot combo with itself. */
    public int currentModifiersExcluding(int keyCode) {
        int mods = currentModifiers();
        // Example: pressing left shift while ctrl is held gives 3 from currentModifiers and 2
        // here.
        if (keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT) {
            mods &= ~InputDescriptor.MOD_SHIFT;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL || keyCode == GLFW.GLFW_KEY_RIGHT_CONTROL) {
            mods &= ~InputDescriptor.MOD_CTRL;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT_ALT || keyCode == GLFW.GLFW_KEY_RIGHT_ALT) {
            mods &= ~InputDescriptor.MOD_ALT;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT_SUPER || keyCode == GLFW.GLFW_KEY_RIGHT_SUPER) {
            mods &= ~InputDescriptor.MOD_SUPER;
        }
        return mods;
    }
}
