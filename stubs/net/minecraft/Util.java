/*
 * Stand-in of Minecraft 1.20.1's Util, for running the mod here without the game.
 */
package net.minecraft;

public class Util {

    private Util() {
    }

    /** The game's millisecond clock (monotonic, from System.nanoTime). */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }
}
