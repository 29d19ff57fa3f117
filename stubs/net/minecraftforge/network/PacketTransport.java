/*
 * Stand-in of the wire below Minecraft Forge's network channels, for running the mod here
 * without the game. The loader plugs one in per side through NetworkRegistry.
 */
package net.minecraftforge.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Carries encoded channel messages (channel id, message index, bytes) to the other side. */
public final class PacketTransport {
    private PacketTransport() {
    }

    /** The client's way to the server it is connected to. */
    @FunctionalInterface
    public interface ToServer {
        /** Sends one encoded message to the server. */
        void send(ResourceLocation channel, int index, byte[] data);
    }

    /** The server's way to one connected player. */
    @FunctionalInterface
    public interface ToPlayer {
        /** Sends one encoded message to that player's client. */
        void send(ServerPlayer player, ResourceLocation channel, int index, byte[] data);
    }
}
