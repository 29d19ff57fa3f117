/*
 * Stand-in of Minecraft Forge's NetworkEvent, for running the mod here without the game.
 */
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/** Network events; here only the context handed to a message handler. */
public class NetworkEvent {
    private NetworkEvent() {
    }

    /** Where a received message came from. */
    public static class Context {
        private final ServerPlayer sender;

        /** A context for a message sent by that player (null for one received by a client). */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /** The player who sent the message to the server, or null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
