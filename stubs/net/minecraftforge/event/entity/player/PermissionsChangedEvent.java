/*
 * Stand-in of Minecraft Forge's PermissionsChangedEvent, for running the mod here without the game.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;

/** Posted on the server when a player's operator level changes. */
public class PermissionsChangedEvent extends PlayerEvent {
    /** The player whose permissions changed. */
    public PermissionsChangedEvent(ServerPlayer player) {
        super(player);
    }
}
