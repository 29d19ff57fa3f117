/*
 * Stand-in of Minecraft Forge's PacketDistributor, for running the mod here without the game.
 */
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Picks the receivers of a server-to-client message. */
public class PacketDistributor<T> {
    /** One player, given by a supplier. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(
            (player, channel, index, data) -> NetworkRegistry.sendToPlayer(player, channel, index, data));

    private final Route<T> route;

    private PacketDistributor(Route<T> route) {
        this.route = route;
    }

    /** The target for that input (for PLAYER, the player). */
    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget((channel, index, data) -> route.send(input.get(), channel, index, data));
    }

    /** How a distributor sends one encoded message for its input. */
    private interface Route<T> {
        void send(T input, ResourceLocation channel, int index, byte[] data);
    }

    /** Sends one encoded message to already chosen receivers. */
    private interface Sink {
        void send(ResourceLocation channel, int index, byte[] data);
    }

    /** Receivers chosen by a distributor, ready to take an encoded message. */
    public static class PacketTarget {
        private final Sink sink;

        private PacketTarget(Sink sink) {
            this.sink = sink;
        }

        /** Sends one encoded message of that channel to the receivers. */
        public void send(ResourceLocation channel, int index, byte[] data) {
            sink.send(channel, index, data);
        }
    }
}
