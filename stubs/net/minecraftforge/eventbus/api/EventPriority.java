/*
 * Stand-in of Minecraft Forge's EventPriority, for running the mod here without the game.
 */
package net.minecraftforge.eventbus.api;

/** Listener order on a bus: HIGHEST runs first, LOWEST last. */
public enum EventPriority {
    /** Runs first. */
    HIGHEST,
    /** Runs after HIGHEST. */
    HIGH,
    /** The default. */
    NORMAL,
    /** Runs after NORMAL. */
    LOW,
    /** Runs last. */
    LOWEST
}
