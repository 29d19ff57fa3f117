/*
 * Holds the user's HUD, wheel, pinned-key and key-timing settings in one shared instance with
 * volatile fields, so a change made on one thread is seen by others. Setters clamp or replace
 * out-of-range input instead of rejecting it; only setHoldThresholds can refuse, returning false.
 * The four hold thresholds must rise in steps of at least 100 ms, and the synchronized hold
 * methods write them as one group.
 */
package dev.keyflow.config;

public final class KeyFlowSettings {

    private static final KeyFlowSettings INSTANCE = new KeyFlowSettings();

    public static KeyFlowSettings getInstance() {
        return INSTANCE;
    }

    private volatile boolean hudEnabled = true;
    private volatile boolean hudCompact = false;
    private volatile boolean reduceMotion = false;
    private volatile boolean blurBackground = true;
    private volatile boolean smoothFont = true;

    public enum WheelTimeEffect {
        SLOW_MOTION,
        PAUSE,
        NONE
    }

    /**
     * The choices offered for the slow-motion speed; the setter clamps to the range of this list,
     * 0.10 to 0.50.
     */
    public static final float[] WHEEL_SLOW_MOTION_SCALES = { 0.1f, 0.25f, 0.5f };

    public static final float DEFAULT_WHEEL_SLOW_MOTION_SCALE = 0.25f;

    private volatile WheelTimeEffect wheelTimeEffect = WheelTimeEffect.SLOW_MOTION;
    private volatile float wheelSlowMotionScale = DEFAULT_WHEEL_SLOW_MOTION_SCALE;

    public WheelTimeEffect getWheelTimeEffect() {
        return wheelTimeEffect;
    }

    public void setWheelTimeEffect(WheelTimeEffect effect) {
        // Null falls back to SLOW_MOTION, the same value the field starts with.
        this.wheelTimeEffect = effect != null ? effect : WheelTimeEffect.SLOW_MOTION;
    }

    public float getWheelSlowMotionScale() {
        return wheelSlowMotionScale;
    }

    public void setWheelSlowMotionScale(float scale) {
        // Values outside the range are clamped, so 0.8 becomes 0.50, while NaN or infinity go back
        // to the 0.25 default.
        this.wheelSlowMotionScale = Float.isFinite(scale) ? Math.max(0.10f, Math.min(0.50f, scale))
                : DEFAULT_WHEEL_SLOW_MOTION_SCALE;
    }

    /**
     * Timing windows in milliseconds; the hold defaults match the values restored by
     * resetHoldThresholds.
     */
    private volatile long tapWindowMs = 200L;
    private volatile long comboWindowMs = 60L;
    private volatile long holdShortMs = 200L;
    private volatile long holdMediumMs = 450L;
    private volatile long holdLongMs = 900L;
    private volatile long holdVeryLongMs = 1800L;

    private KeyFlowSettings() {}

    public boolean isHudEnabled() {
        return hudEnabled;
    }

    private volatile boolean modKeysOnSwitch = true;

    public enum PinnedSize {
        SMALL(0.75f),
        MEDIUM(1.00f),
        LARGE(1.25f);

        /**
         * Multiplier applied to the pinned-key display: 0.75, 1.00 or 1.25.
         */
        public final float scale;

        PinnedSize(float scale) {
            this.scale = scale;
        }
    }

    private volatile boolean pinnedKeys = true;
    private volatile float pinnedX = 0f;
    private volatile float pinnedY = 0.5f;
    private volatile PinnedSize pinnedSize = PinnedSize.MEDIUM;
    private volatile float pinnedOpacity = 0.55f;

    public boolean isPinnedKeys() {
        return pinnedKeys;
    }

    public void setPinnedKeys(boolean on) {
        this.pinnedKeys = on;
    }

    public float getPinnedX() {
        return pinnedX;
    }

    public float getPinnedY() {
        return pinnedY;
    }

    public void setPinnedPosition(float x, float y) {
        this.pinnedX = clamp01(x);
        this.pinnedY = clamp01(y);
    }

    public PinnedSize getPinnedSize() {
        return pinnedSize;
    }

    public void setPinnedSize(PinnedSize size) {
        // A null size is ignored, leaving the current one in place.
        if (size != null)
            this.pinnedSize = size;
    }

    public float getPinnedOpacity() {
        return pinnedOpacity;
    }

    public void setPinnedOpacity(float opacity) {
        this.pinnedOpacity = clamp01(opacity);
    }

    private static float clamp01(float v) {
        // NaN becomes 0, while the infinities clamp to 0 or 1 like any other out-of-range value.
        return Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, v));
    }

    public boolean isModKeysOnSwitch() {
        return modKeysOnSwitch;
    }

    public void setModKeysOnSwitch(boolean on) {
        this.modKeysOnSwitch = on;
    }

    public void setHudEnabled(boolean hudEnabled) {
        this.hudEnabled = hudEnabled;
    }

    public boolean isReduceMotion() {
        return reduceMotion;
    }

    public void setReduceMotion(boolean reduceMotion) {
        this.reduceMotion = reduceMotion;
    }

    public boolean isBlurBackground() {
        return blurBackground;
    }

    public void setBlurBackground(boolean blurBackground) {
        this.blurBackground = blurBackground;
    }

    public boolean isSmoothFont() {
        return smoothFont;
    }

    public void setSmoothFont(boolean smoothFont) {
        this.smoothFont = smoothFont;
    }

    public boolean isHudCompact() {
        return hudCompact;
    }

    public void setHudCompact(boolean hudCompact) {
        this.hudCompact = hudCompact;
    }

    public long getTapWindowMs() {
        return tapWindowMs;
    }

    public void setTapWindowMs(long tapWindowMs) {
        // Kept between 50 and 300 ms, so 500 is stored as 300.
        this.tapWindowMs = Math.max(50L, Math.min(300L, tapWindowMs));
    }

    public long getComboWindowMs() {
        return comboWindowMs;
    }

    public void setComboWindowMs(long comboWindowMs) {
        // Zero is allowed, and values above 200 ms are stored as 200.
        this.comboWindowMs = Math.max(0L, Math.min(200L, comboWindowMs));
    }

    public long getHoldShortMs() {
        return holdShortMs;
    }

    public long getHoldMediumMs() {
        return holdMediumMs;
    }

    public long getHoldLongMs() {
        return holdLongMs;
    }

    public long getHoldVeryLongMs() {
        return holdVeryLongMs;
    }

    /**
     * Returns a new array each call, ordered short, medium, long, very long, so writing to it does
     * not change the settings.
     */
    public long[] getHoldThresholds() {
        return new long[] { holdShortMs, holdMediumMs, holdLongMs, holdVeryLongMs };
    }

    public static final long MIN_HOLD_SHORT_MS = 100L;

    public static final long MAX_HOLD_VERY_LONG_MS = 5000L;

    /**
     * Each threshold must exceed the one before by at least 100 ms, the first must be 100 or more,
     * and the last at most 5 000: 200/450/900/1800 passes, while 200/250/900/1800 fails on the 50
     * ms gap.
     */
    public static boolean isValidHoldOrder(long shortMs, long mediumMs, long longMs, long veryLongMs) {
        return shortMs >= MIN_HOLD_SHORT_MS
                && mediumMs - shortMs >= MIN_HOLD_SHORT_MS
                && longMs - mediumMs >= MIN_HOLD_SHORT_MS
                && veryLongMs - longMs >= MIN_HOLD_SHORT_MS
                && veryLongMs <= MAX_HOLD_VERY_LONG_MS;
    }

    public synchronized boolean setHoldThresholds(long shortMs, long mediumMs, long longMs, long veryLongMs) {
        if (!isValidHoldOrder(shortMs, mediumMs, longMs, veryLongMs)) {
            return false;
        }
        this.holdShortMs = shortMs;
        this.holdMediumMs = mediumMs;
        this.holdLongMs = longMs;
        this.holdVeryLongMs = veryLongMs;
        return true;
    }

    /**
     * The tier must be 0 to 3 or the array index throws, and the value is clamped to 100 ms above
     * the tier below and 100 ms under the tier above. With the defaults, tier 1 set to 1 000 is
     * bounded by 300 and 800 and stored as 800. Because the current thresholds already keep their
     * gaps, the bounds never cross, and the clamped value is returned.
     */
    public synchronized long setHoldThresholdClamped(int tier, long value) {
        long[] t = getHoldThresholds();
        long gap = MIN_HOLD_SHORT_MS;
        long lo = tier == 0 ? MIN_HOLD_SHORT_MS : t[tier - 1] + gap;
        long hi = tier == 3 ? MAX_HOLD_VERY_LONG_MS : t[tier + 1] - gap;
        long v = Math.max(lo, Math.min(hi, value));
        t[tier] = v;
        setHoldThresholds(t[0], t[1], t[2], t[3]);
        return v;
    }

    public void setHoldShortMs(long holdShortMs) {
        setHoldThresholdClamped(0, holdShortMs);
    }

    public synchronized void resetHoldThresholds() {
        setHoldThresholds(200L, 450L, 900L, 1800L);
    }
}
