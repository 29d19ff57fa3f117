/*
 * Stand-in of Minecraft 1.20.1's ServerGamePacketListenerImpl (the server's end of a player's
 * connection), for running the mod here without the game.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/** Ties a joined player to its connection. */
public class ServerGamePacketListenerImpl {
    /** connection: the player's connection. */
    public final Connection f_9742_;
    /** player: the player on this connection. */
    public final ServerPlayer f_9743_;

    /** The listener of {@code player} on {@code connection}. */
    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }
}
