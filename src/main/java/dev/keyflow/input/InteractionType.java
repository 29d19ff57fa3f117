/*
 * Lists the trigger kinds a binding can have; InputEngine ranks Hold tiers by ordinal, so
 * HOLD_SHORT through HOLD_VERY_LONG must stay in ascending order.
 */
package dev.keyflow.input;

/**
 * The kinds of interaction a binding can be triggered by: tap counts, Hold
 * tiers, release, scroll directions and combos.
 */
public enum InteractionType {
    SINGLE_TAP,
    DOUBLE_TAP,
    TRIPLE_TAP,
    QUAD_TAP,
    HOLD_SHORT,
    HOLD_MEDIUM,
    HOLD_LONG,
    HOLD_VERY_LONG,
    /** Fired when the key is released. */
    RELEASE,
    SCROLL_UP,
    SCROLL_DOWN,
    COMBO;

    public boolean isTap() { return this == SINGLE_TAP || this == DOUBLE_TAP || this == TRIPLE_TAP || this == QUAD_TAP; }
    public boolean isHold() { return this == HOLD_SHORT || this == HOLD_MEDIUM || this == HOLD_LONG || this == HOLD_VERY_LONG; }
    public boolean isCombo() { return this == COMBO; }
    public boolean isScroll() { return this == SCROLL_UP || this == SCROLL_DOWN; }

    /**
     * Tap count to interaction type (1..4 → single/double/triple/quad tap).
     *
     * @throws IllegalArgumentException for any other count
     */
    public static InteractionType fromTapCount(int count) {
        // InputEngine caps its tap count at four and returns before calling with zero, so only
        // this range reaches here from the engine.
        return switch (count) {
            case 1 -> SINGLE_TAP;
            case 2 -> DOUBLE_TAP;
            case 3 -> TRIPLE_TAP;
            case 4 -> QUAD_TAP;
            default -> throw new IllegalArgumentException("Unsupported tap count: " + count);
        };
    }
}
