/*
 * Records when each key went down, read from an injectable millisecond clock, and derives held
 * time and modifier state from those records. onPress stamps a key, onRelease removes the stamp
 * and returns how long it was held, and the isDown checks only consult which keys currently carry
 * a stamp.
 */
package dev.keyflow.input;

import dev.keyflow.timing.TimingScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

import org.lwjgl.glfw.GLFW;

public final class KeyStateTracker {
    
    private final Map<Integer, Long> pressedAt = new HashMap<>();
    private final LongSupplier clock;

    /** Uses the monotonic millisecond clock. */
    public KeyStateTracker() {
        this(TimingScheduler.MONOTONIC_MS);
    }

    public KeyStateTracker(LongSupplier clock) {
        this.clock = clock;
    }

    public long onPress(int keyCode) {
        long now = clock.getAsLong();
        // A second press without a release overwrites the stamp, so held time counts from the
        // latest press.
        pressedAt.put(keyCode, now);
        return now;
    }

    public long onRelease(int keyCode) {
        Long pressTime = pressedAt.remove(keyCode);
        // -1 marks a release with no recorded press, such as one that arrives after clear().
        if (pressTime == null) return -1;
        return clock.getAsLong() - pressTime;
    }

    public void clear() {
        pressedAt.clear();
    }

    public int[] downKeys() {
        // The order follows the HashMap and is unspecified.
        return pressedAt.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public boolean isDown(int keyCode) {
        return pressedAt.containsKey(keyCode);
    }

    public long heldDurationMs(int keyCode) {
        Long pressTime = pressedAt.get(keyCode);
        if (pressTime == null) return -1;
        // Example: pressed at 1000, asked at 1250, this gives 250; a key that is not down gives
        // -1.
        return clock.getAsLong() - pressTime;
    }

    public boolean isShiftDown() {
        return pressedAt.containsKey(GLFW.GLFW_KEY_LEFT_SHIFT)
                || pressedAt.containsKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public boolean isCtrlDown() {
        return pressedAt.containsKey(GLFW.GLFW_KEY_LEFT_CONTROL)
                || pressedAt.containsKey(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public boolean isAltDown() {
        return pressedAt.containsKey(GLFW.GLFW_KEY_LEFT_ALT)
                || pressedAt.containsKey(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    public boolean isSuperDown() {
        return pressedAt.containsKey(GLFW.GLFW_KEY_LEFT_SUPER)
                || pressedAt.containsKey(GLFW.GLFW_KEY_RIGHT_SUPER);
    }
}
