/*
 * Stand-in of Minecraft Forge's SimpleChannel, for running the mod here without the game.
 */
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A mod channel of numbered message types. Sending encodes a message into a FriendlyByteBuf and
 * hands (channel, index, bytes) to the transport; receiving decodes the bytes and gives back the
 * handler call to run on the receiving side's main thread.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LogManager.getLogger("SimpleChannel");

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    /** A channel; made by NetworkRegistry.newSimpleChannel. */
    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.version = version;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    /** Starts registering a message type under an index, for one direction. */
    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Sends a message from this client to its server. */
    public void sendToServer(Object msg) {
        Message<?> m = message(msg);
        NetworkRegistry.sendToServer(name, m.index, encode(m, msg));
    }

    /** Sends a message from this server to the target's receivers. */
    public void send(PacketDistributor.PacketTarget target, Object msg) {
        Message<?> m = message(msg);
        target.send(name, m.index, encode(m, msg));
    }

    /** Whether the peer on that connection has this channel. */
    public boolean isRemotePresent(Connection connection) {
        return NetworkRegistry.peerHas(connection, name);
    }

    /** The channel id. */
    public ResourceLocation getName() {
        return name;
    }

    /** This side's protocol version of the channel. */
    public String getVersion() {
        return version;
    }

    /** Whether this side accepts the peer's version (ABSENT when the peer lacks the channel). */
    public boolean accepts(String peerVersion, boolean peerIsServer) {
        return (peerIsServer ? clientAcceptedVersions : serverAcceptedVersions).test(peerVersion);
    }

    /**
     * Decodes a received message and returns the call of its handler, or null when the index is
     * unknown or the message may not travel that way. {@code sender} is the sending player on the
     * server, null on the client.
     */
    public Runnable receive(NetworkDirection direction, int index, byte[] data, ServerPlayer sender) {
        Message<?> m = byIndex.get(index);
        if (m == null || m.direction != direction) {
            LOGGER.warn("Dropped message {} on channel {} going {}", index, name, direction);
            return null;
        }
        return m.decodeAndHandle(data, new NetworkEvent.Context(sender));
    }

    private Message<?> message(Object msg) {
        Message<?> m = byType.get(msg.getClass());
        if (m == null) {
            throw new IllegalArgumentException("Message type " + msg.getClass().getName()
                    + " is not registered on channel " + name);
        }
        return m;
    }

    private static <M> byte[] encode(Message<M> m, Object msg) {
        ByteBuf raw = Unpooled.buffer();
        m.encoder.accept(m.type.cast(msg), new FriendlyByteBuf(raw));
        byte[] out = new byte[raw.readableBytes()];
        raw.getBytes(raw.readerIndex(), out);
        return out;
    }

    private void add(Message<?> m) {
        if (byIndex.putIfAbsent(m.index, m) != null) {
            throw new IllegalStateException("Message index " + m.index + " is used twice on channel " + name);
        }
        byType.put(m.type, m);
    }

    /** One registered message type. */
    private record Message<M>(Class<M> type, int index, NetworkDirection direction,
                              BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        Runnable decodeAndHandle(byte[] data, NetworkEvent.Context context) {
            M msg = decoder.apply(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
            return () -> handler.accept(msg, () -> context);
        }
    }

    /** Collects a message type's encoder, decoder and handler, then adds it to the channel. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        /** Writes a message into the buffer. */
        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        /** Reads a message back from the buffer. */
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** Handles a received message on the receiving side's main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = handler;
            return this;
        }

        /** Adds the message type to the channel. */
        public void add() {
            if (encoder == null || decoder == null || handler == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, decoder and handler");
            }
            channel.add(new Message<>(type, index, direction, encoder, decoder, handler));
        }
    }
}
