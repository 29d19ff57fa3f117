/*
 * Serves tap, combo and hold timing thresholds through static accessors that read the live
 * KeyFlowSettings singleton on every call, alongside fixed default and limit constants.
 */
package dev.keyflow.timing;

import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.input.InteractionType;

public final class TimingConfig {

    public static final long DEFAULT_TAP_WINDOW_MS = 200L;
    public static final long OLD_DEFAULT_TAP_WINDOW_MS = 140L;
    public static final long DEFAULT_HOLD_SHORT_MS = 200L;
    public static final long DEFAULT_HOLD_MEDIUM_MS = 450L;
    public static final long DEFAULT_HOLD_LONG_MS = 900L;
    public static final long DEFAULT_HOLD_VERY_LONG_MS = 1800L;
    public static final long MIN_HOLD_GAP_MS = 100L;
    public static final int MAX_TAP_COUNT = 4;
    public static final long DEFAULT_COMBO_WINDOW_MS = 60L;
    public static final long MAX_COMBO_WINDOW_MS = 200L;


    /**
     * The private constructor blocks instantiation because every member is static.
     */
    private TimingConfig() {}

    public static long getTapWindowMs() {
        return KeyFlowSettings.getInstance().getTapWindowMs();
    }

    public static long getComboWindowMs() {
        return KeyFlowSettings.getInstance().getComboWindowMs();
    }
    public static long getHoldShortMs() { return KeyFlowSettings.getInstance().getHoldShortMs(); }

    /** Returns the configured hold threshold for a hold tier, or -1 for non-hold types. */
    public static long holdThresholdMs(InteractionType tier) {
        // The singleton is fetched on each call, so nothing is cached here.
        KeyFlowSettings cfg = KeyFlowSettings.getInstance();
        // A null tier makes this switch throw NullPointerException.
        return switch (tier) {
            case HOLD_SHORT -> cfg.getHoldShortMs();
            case HOLD_MEDIUM -> cfg.getHoldMediumMs();
            case HOLD_LONG -> cfg.getHoldLongMs();
            case HOLD_VERY_LONG -> cfg.getHoldVeryLongMs();
            // Any tier besides the four hold constants gets -1, so a negative result marks a
            // non-hold type.
            default -> -1L;
        };
    }
}
