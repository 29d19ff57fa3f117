/*
 * Stand-in of Minecraft Forge's MinecraftForge, for running the mod here without the game.
 */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

/** Holds the game event bus. */
public class MinecraftForge {
    /** The game (FORGE) bus: ticks, input, screens, HUD, players, commands, server life. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");

    private MinecraftForge() {
    }
}
