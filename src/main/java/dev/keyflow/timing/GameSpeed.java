package dev.keyflow.timing;

import dev.keyflow.config.KeyFlowSettings;

/**
 * Global game-speed multiplier used by the time-warp wheel effect.
 *
 * <p>A scale of 1.0 is normal time; lower values slow the game down. The scale is clamped to
 * {@code [MIN_SCALE, 1.0]} so time always crawls rather than locks.
 *
 * <p>{@link #ramp(float, long)} computes a smooth eased transition from 1.0 to a target scale over
 * {@value #RAMP_MS} ms.
 */
public final class GameSpeed {

    /** One normal-speed game tick in milliseconds. */
    public static final long NORMAL_TICK_MS = 50L;

    /** How long the time-warp ramp takes to settle on its target. */
    public static final long RAMP_MS = 220L;

    /** Lower bound on the scale. Keeps "time stops" numerically finite (time crawls). */
    private static final float MIN_SCALE = 0.05f;

    private static volatile float scale = 1.0f;

    private GameSpeed() {}

    /**
     * Current multiplier applied to game ticks (1.0 = normal).
     */
    public static float scale() {
        return scale;
    }

    /** True while the game runs at a reduced speed. */
    public static boolean isSlowed() {
        return scale < 1.0f;
    }

    /** Set the multiplier, clamped to {@code [MIN_SCALE, 1.0]}; non-finite values restore normal speed. */
    public static void set(float s) {
        scale = Float.isFinite(s) ? Math.max(MIN_SCALE, Math.min(1.0f, s)) : 1.0f;
    }

    /** Restore normal speed. Idempotent. */
    public static void reset() {
        scale = 1.0f;
    }

    /** One scaled game tick in milliseconds (what a realtime schedule should wait per tick). */
    public static long tickMs() {
        return Math.round(NORMAL_TICK_MS / scale);
    }

    /** Milliseconds per scaled game tick (fractional). */
    public static float msPerTick() {
        return NORMAL_TICK_MS / scale;
    }

    /**
     * Smooth time-warp envelope value at {@code elapsedMs} into a ramp that ends at
     * {@code targetScale}. Starts at 1.0, eases (ease-out quadratic) to {@code targetScale}, reached after
     * {@link #RAMP_MS}, then holds. Stays within {@code [min(1,target), max(1,target)]} and lands
     * exactly on {@code targetScale}.
     */
    public static float ramp(float targetScale, long elapsedMs) {
        if (elapsedMs <= 0L) return 1.0f;
        if (elapsedMs >= RAMP_MS) return targetScale;
        float t = (float) elapsedMs / RAMP_MS;
        float eased = 1.0f - (1.0f - t) * (1.0f - t); // ease-out quadratic — fast attack, soft settle
        return 1.0f + (targetScale - 1.0f) * eased;
    }

    /**
     * The effective time effect: the wanted effect applies only in single-player worlds that are
     * not open to LAN; otherwise {@code NONE}.
     */
    public static KeyFlowSettings.WheelTimeEffect effective(KeyFlowSettings.WheelTimeEffect wanted,
                                                            boolean singleplayer, boolean openToLan) {
        if (singleplayer && !openToLan && wanted != null) return wanted;
        return KeyFlowSettings.WheelTimeEffect.NONE;
    }
}
