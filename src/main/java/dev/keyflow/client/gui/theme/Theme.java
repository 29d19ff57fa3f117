/*
 * Holds the fixed design tokens that the KeyFlow GUI code reads. These are packed colour ints
 * handed to the Ui drawing helpers, corner radii and spacing in GUI pixels, control heights, and
 * millisecond durations that Motion uses to pace transitions. Changing a value here restyles every
 * screen and overlay that uses it, since nothing copies these tokens per widget.
 */
package dev.keyflow.client.gui.theme;

/**
 * Shared colour, radius, spacing, size and timing tokens for KeyFlow screens.
 */
public final class Theme {
    /**
     * Never instantiated; only the constants are used.
     */
    private Theme() {}

    /**
     * Neutral surfaces, fills and strokes; the hold overlay draws its glass frames from SURFACE
     * with STROKE or STROKE_STRONG.
     */
    public static final int BACKDROP = 0x8C080A0F;
    public static final int SCRIM = 0x99050608;
    public static final int SURFACE = 0xD9161922;
    public static final int SURFACE_RAISED = 0xFF181B25;
    public static final int FILL = 0x0AFFFFFF;
    public static final int FILL_HOVER = 0x16FFFFFF;
    public static final int FILL_PRESSED = 0x22FFFFFF;
    public static final int STROKE = 0x14FFFFFF;
    public static final int STROKE_STRONG = 0x26FFFFFF;
    public static final int STROKE_DASHED = 0x1FFFFFFF;
    public static final int SHADOW = 0x40000000;

    /**
     * Accent family; the hold bar fills with ACCENT, and its dimmer variant is derived through
     * Ui.alpha rather than taken from another constant.
     */
    public static final int ACCENT = 0xFF4F8BFF;
    public static final int ACCENT_STRONG = 0xFF3A6FE0;
    public static final int ACCENT_STRONG_HOVER = 0xFF4A7FF0;
    public static final int ACCENT_STRONG_STROKE = 0xFF5C8DF0;
    public static final int ACCENT_SOFT = 0x1F4F8BFF;
    public static final int ACCENT_SOFT_HOVER = 0x334F8BFF;
    public static final int ACCENT_STROKE = 0x594F8BFF;
    public static final int ACCENT_SELECTED = 0x4D4F8BFF;
    public static final int ACCENT_SELECTED_STROKE = 0xFF6FA0FF;
    /**
     * TEXT_MUTED also marks tier thresholds on the hold bar, and TEXT_ACCENT_STRONG colours its
     * label once a tier would fire.
     */
    public static final int TEXT = 0xFFE8ECF4;
    public static final int TEXT_STRONG = 0xFFFFFFFF;
    public static final int TEXT_SECONDARY = 0xFFA9B1C2;
    public static final int TEXT_MUTED = 0xFF8A92A3;
    public static final int TEXT_ACCENT = 0xFF9DBCFF;
    public static final int TEXT_ACCENT_STRONG = 0xFFC9D8FF;
    /**
     * The danger and warning sets each provide a text, fill and stroke colour.
     */
    public static final int DANGER_TEXT = 0xFFFFB4B4;
    public static final int DANGER_FILL = 0x26FF6B6B;
    public static final int DANGER_FILL_HOVER = 0x4DFF6B6B;
    public static final int DANGER_STROKE = 0x4DFF7878;
    public static final int WARNING_TEXT = 0xFFFFD08A;
    public static final int WARNING_FILL = 0x1FFFB020;
    public static final int WARNING_STROKE = 0x59FFB020;

    /**
     * Corner radii in GUI pixels; the hold label uses RADIUS_LG less 1.5.
     */
    public static final float RADIUS_SM = 3.0f;
    public static final float RADIUS_MD = 5.0f;
    public static final float RADIUS_LG = 8.0f;

    /**
     * Spacing steps in GUI pixels, smallest to largest.
     */
    public static final int GAP_XS = 2;
    public static final int GAP_SM = 4;
    public static final int GAP_MD = 6;
    public static final int GAP_LG = 10;
    public static final int GAP_XL = 14;

    /**
     * Standard and compact control heights and the list-row height, in GUI pixels.
     */
    public static final int CONTROL_H = 18;
    public static final int CONTROL_H_SM = 14;
    public static final int ROW_H = 20;

    /**
     * Time for a full 0-to-1 hover swing in Motion.toward; a smaller value speeds every hover
     * transition.
     */
    public static final long HOVER_MS = 120;
    /**
     * Time Motion.open takes to reach 1 before easing.
     */
    public static final long OPEN_MS = 160;
}
