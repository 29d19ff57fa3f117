/*
 * Stand-in of Minecraft 1.20.1's ChatFormatting, for running the mod here without the game.
 */
package net.minecraft;

/** Text colours the mod applies to chat messages and labels. */
public enum ChatFormatting {
    GREEN(0x55FF55),
    RED(0xFF5555),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF);

    private final Integer color;

    ChatFormatting(int color) {
        this.color = color;
    }

    /** The colour as 0xRRGGBB. */
    public Integer m_126665_() {
        return color;
    }
}
