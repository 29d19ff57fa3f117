/*
 * Stand-in of Minecraft Forge's ClientPlayerNetworkEvent, for running the mod here without the game.
 */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** The local player joins or leaves a world. */
public class ClientPlayerNetworkEvent extends Event {

    /** The local player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** The local player is leaving the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
