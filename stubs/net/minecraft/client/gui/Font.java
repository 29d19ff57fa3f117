/*
 * Stand-in of Minecraft 1.20.1's Font, for running the mod here without the game.
 */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/**
 * Fixed-width text measuring: every character is 6 units wide, 7 when bold, so the widths the
 * mod measures match what {@link GuiGraphics} draws.
 */
public class Font {
    /** Width of one regular character. */
    public static final int CHAR_WIDTH = 6;
    /** Width of one bold character. */
    public static final int BOLD_CHAR_WIDTH = 7;

    /** width(String): the width of unstyled text. */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width(Component): the width of styled text, bold parts counting 7 per character. */
    public int m_92852_(Component text) {
        int[] width = {0};
        text.forEachPart((style, part) -> width[0] += partWidth(part, style.m_131154_()));
        return width[0];
    }

    /** plainSubstrByWidth: the longest start of the text that fits in the width. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        int width = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            width += CHAR_WIDTH;
            if (width > maxWidth) {
                break;
            }
            end = next;
        }
        return text.substring(0, end);
    }

    /** Width of a run of characters, bold or not. */
    private static int partWidth(String part, boolean bold) {
        return part.codePointCount(0, part.length()) * (bold ? BOLD_CHAR_WIDTH : CHAR_WIDTH);
    }
}
