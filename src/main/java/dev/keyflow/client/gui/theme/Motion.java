/*
 * Drives small UI animations from per-id state in two static maps. VALUES holds a current value
 * and last-update time for hover-style transitions, and OPENED holds a start time for open
 * animations. Callers pass the same id every frame so progress carries over. Reduced motion
 * bypasses both maps and returns end values at once.
 */
package dev.keyflow.client.gui.theme;

import dev.keyflow.config.KeyFlowSettings;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;

/** Small eased transitions keyed by stable widget identities. */
public final class Motion {
    private Motion() {}

    /**
     * Each array holds {current value, last update time in ms}.
     */
    private static final Map<String, double[]> VALUES = new HashMap<>();
    private static final Map<String, Long> OPENED = new HashMap<>();

    private static boolean reduced() {
        return KeyFlowSettings.getInstance().isReduceMotion();
    }

    public static float hover(String id, boolean on) {
        return ease(toward(id, on ? 1.0f : 0.0f));
    }

    public static float toward(String id, float target) {
        if (reduced()) return target;
        long now = Util.m_137550_();
        double[] v = VALUES.get(id);
        if (v == null) {
            // A new id starts at its target with no animation; once more than 1024 ids exist,
            // every state is dropped and live transitions restart at their targets.
            if (VALUES.size() > 1024) VALUES.clear(); // unbounded keys are a leak
            VALUES.put(id, new double[]{target, now});
            return target;
        }

        // The value moves linearly by elapsed / HOVER_MS per call, so a full 0-to-1 swing takes
        // 120 ms. Example: 30 ms elapsed steps 0.25, and the clamp below stops it from
        // overshooting the target.
        float step = (now - (long) v[1]) / (float) Theme.HOVER_MS;
        v[1] = now;
        if (v[0] < target) v[0] = Math.min(target, v[0] + step);
        else v[0] = Math.max(target, v[0] - step);
        return (float) v[0];
    }

    public static float open(String id) {
        if (reduced()) return 1.0f;
        long now = Util.m_137550_();
        // The first call fixes the start time. Example: 80 ms into 160, t is 0.5 and the eased
        // result is 1 - 0.5³ = 0.875.
        Long start = OPENED.computeIfAbsent(id, k -> now);
        return ease(Math.min(1.0f, (now - start) / (float) Theme.OPEN_MS));
    }

    public static void closed(String id) {
        // Forgetting the start time makes the next open call replay the animation from zero.
        OPENED.remove(id);
    }

    /** Cubic ease-out. */
    public static float ease(float t) {
        float u = 1.0f - Math.max(0.0f, Math.min(1.0f, t));
        return 1.0f - u * u * u;
    }
}
