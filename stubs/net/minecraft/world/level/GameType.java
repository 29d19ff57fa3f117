/*
 * Stand-in of Minecraft 1.20.1's GameType (game mode), for running the mod here without the game.
 */
package net.minecraft.world.level;

import java.util.Locale;

/** The four game modes. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    /** getName: the lower-case name, e.g. "survival". */
    public String m_46405_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
