/*
 * Stand-in of Minecraft Forge's Dist, for running the mod here without the game.
 */
package net.minecraftforge.api.distmarker;

/** The physical side a game process runs as. */
public enum Dist {
    /** The game client (which may also run its own server). */
    CLIENT,
    /** A dedicated server with no client classes. */
    DEDICATED_SERVER
}
