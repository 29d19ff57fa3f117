/*
 * Stand-in of Minecraft 1.20.1's Style, for running the mod here without the game.
 */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Immutable text style: colour, bold and font; unset values (null) inherit from the parent. */
public final class Style {
    /** The style with nothing set. */
    public static final Style f_131099_ = new Style(null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final ResourceLocation font;

    private Style(Integer color, Boolean bold, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.font = font;
    }

    /** withFont: a copy using the given font. */
    public Style m_131150_(ResourceLocation font) {
        return new Style(color, bold, font);
    }

    /** withBold: a copy with the bold flag set. */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, font);
    }

    /** applyFormat: a copy with the formatting's colour. */
    public Style m_131157_(ChatFormatting format) {
        return new Style(format.m_126665_(), bold, font);
    }

    /** applyTo: this style's set values over the given parent style. */
    public Style m_131146_(Style parent) {
        return new Style(color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                font != null ? font : parent.font);
    }

    /** The colour as 0xRRGGBB, or null when unset (stand-in accessor used for drawing). */
    public Integer color() {
        return color;
    }

    /** isBold. */
    public boolean m_131154_() {
        return bold == Boolean.TRUE;
    }
}
