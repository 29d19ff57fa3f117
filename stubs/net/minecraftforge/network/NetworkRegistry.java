/*
 * Stand-in of Minecraft Forge's NetworkRegistry, for running the mod here without the game.
 */
package net.minecraftforge.network;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The channels of this process, what the peer of each connection has, the pluggable transport
 * for each side, and the queues of received messages waiting for each side's main thread.
 */
public class NetworkRegistry {
    /** The version a peer reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT";

    private static final Logger LOGGER = LogManager.getLogger("NetworkRegistry");
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<Connection, Map<ResourceLocation, String>> PEERS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Queue<Runnable> CLIENT_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> SERVER_QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile PacketTransport.ToServer clientTransport;
    private static volatile PacketTransport.ToPlayer serverTransport;

    private NetworkRegistry() {
    }

    /** Creates and records a channel with its version and the versions each side accepts of the peer. */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion.get(),
                clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** Accepts a peer that lacks the channel or has exactly that version. */
    public static Predicate<String> acceptMissingOr(String protocolVersion) {
        return v -> ABSENT.equals(v) || protocolVersion.equals(v);
    }

    // ---- for the loader: handshake ----

    /** This side's channels and their versions, to tell the peer when a connection starts. */
    public static Map<ResourceLocation, String> channelVersions() {
        Map<ResourceLocation, String> out = new LinkedHashMap<>();
        CHANNELS.forEach((name, channel) -> out.put(name, channel.getVersion()));
        return out;
    }

    /**
     * Whether every channel of this side accepts the peer's versions (a channel the peer lacks
     * counts as {@link #ABSENT}); {@code peerIsServer} is true when this side is the client.
     */
    public static boolean acceptsPeer(Map<ResourceLocation, String> peerVersions, boolean peerIsServer) {
        for (SimpleChannel channel : CHANNELS.values()) {
            String v = peerVersions.getOrDefault(channel.getName(), ABSENT);
            if (!channel.accepts(v, peerIsServer)) {
                return false;
            }
        }
        return true;
    }

    /** Records the channels the peer on that connection reported (see isRemotePresent). */
    public static void setPeerChannels(Connection connection, Map<ResourceLocation, String> peerVersions) {
        PEERS.put(connection, Map.copyOf(peerVersions));
    }

    /** Whether the peer on that connection reported that channel. */
    public static boolean peerHas(Connection connection, ResourceLocation channel) {
        Map<ResourceLocation, String> peer = connection == null ? null : PEERS.get(connection);
        return peer != null && peer.containsKey(channel);
    }

    // ---- for the loader: transport ----

    /** Plugs in the client's way to its server (null when not connected). */
    public static void setClientTransport(PacketTransport.ToServer transport) {
        clientTransport = transport;
    }

    /** Plugs in the server's way to its players (null when no server runs). */
    public static void setServerTransport(PacketTransport.ToPlayer transport) {
        serverTransport = transport;
    }

    /** Sends an encoded message from this client to its server. */
    public static void sendToServer(ResourceLocation channel, int index, byte[] data) {
        PacketTransport.ToServer t = clientTransport;
        if (t == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        t.send(channel, index, data);
    }

    /** Sends an encoded message from this server to one player. */
    public static void sendToPlayer(ServerPlayer player, ResourceLocation channel, int index, byte[] data) {
        PacketTransport.ToPlayer t = serverTransport;
        if (t == null) {
            throw new IllegalStateException("No server is running");
        }
        t.send(player, channel, index, data);
    }

    /** Called by the transport when the server got a message from a player: decodes it and queues the handler. */
    public static void receiveOnServer(ServerPlayer sender, ResourceLocation channel, int index, byte[] data) {
        receive(NetworkDirection.PLAY_TO_SERVER, sender, channel, index, data, SERVER_QUEUE);
    }

    /** Called by the transport when the client got a message from its server: decodes it and queues the handler. */
    public static void receiveOnClient(ResourceLocation channel, int index, byte[] data) {
        receive(NetworkDirection.PLAY_TO_CLIENT, null, channel, index, data, CLIENT_QUEUE);
    }

    /** Runs the queued client-side handlers; the client's main loop calls it each tick. */
    public static void runClientQueue() {
        drain(CLIENT_QUEUE);
    }

    /** Runs the queued server-side handlers; the server's main loop calls it each tick. */
    public static void runServerQueue() {
        drain(SERVER_QUEUE);
    }

    private static void receive(NetworkDirection direction, ServerPlayer sender, ResourceLocation channel,
                                int index, byte[] data, Queue<Runnable> queue) {
        SimpleChannel c = CHANNELS.get(channel);
        if (c == null) {
            LOGGER.warn("Dropped a message for unknown channel {}", channel);
            return;
        }
        Runnable handler = c.receive(direction, index, data, sender);
        if (handler != null) {
            queue.add(handler);
        }
    }

    private static void drain(Queue<Runnable> queue) {
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
    }
}
