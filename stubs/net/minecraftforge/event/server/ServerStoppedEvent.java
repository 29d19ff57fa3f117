/*
 * Stand-in of Minecraft Forge's ServerStoppedEvent, for running the mod here without the game.
 */
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Posted once a server has stopped. */
public class ServerStoppedEvent extends Event {
}
