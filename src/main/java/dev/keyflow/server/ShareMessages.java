/*
 * Defines the profile-sharing packets as records. Each record has an encode that writes its fields
 * to a FriendlyByteBuf and a static decode that reads them back in the same order. A change to a
 * record's encode needs the matching change in its decode, or every later field is misread. Names
 * are cut to MAX_NAME before writing and read with the same limit. Relayed profile bytes are read
 * with MAX_PACKED as a cap, and player lists are limited to MAX_PLAYERS entries.
 */
package dev.keyflow.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Wire messages for OmniKey's profile sharing. One player hands another a
 * profile as a request they accept or decline in OmniKey. Profile bytes are
 * relayed, not interpreted.
 */
public final class ShareMessages {

    /** Lowest protocol a client must advertise in {@link Hello} to take part
     *  in sharing. */
    public static final int PROTOCOL = 2;

    /** Largest relayed profile a client may send; decoding enforces it. */
    public static final int MAX_PACKED = 30_000;

    /**
     * This is the length limit for every name string in these messages. Encoders clip to it and
     * decoders pass it as the read limit, so both sides agree.
     */
    static final int MAX_NAME = 64;
    /**
     * Players.decode throws on any count above this before it allocates the list.
     */
    static final int MAX_PLAYERS = 1000;

    private ShareMessages() {
    }

    /** Server → client: whether sharing is allowed at all. */
    public record Status(boolean enabled) {
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
        }

        public static Status decode(FriendlyByteBuf buf) {
            return new Status(buf.readBoolean());
        }
    }

    /** Client → server: advertise {@link #PROTOCOL}. */
    public record Hello(int protocol) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(protocol);
        }

        public static Hello decode(FriendlyByteBuf buf) {
            return new Hello(buf.m_130242_());
        }
    }

    /** Client → server: who can receive? */
    public record ListRequest() {
        /**
         * The request has no fields: the message type alone asks for the list, so nothing is
         * written or read.
         */
        public void encode(FriendlyByteBuf buf) {
        }

        public static ListRequest decode(FriendlyByteBuf buf) {
            return new ListRequest();
        }
    }

    /** Whether a player can receive a share, and if not, why. */
    public enum Ability {
        READY,
        OLD_OMNIKEY,
        NO_OMNIKEY
    }

    /**
     * This is one row of the Players list. The name is clipped to MAX_NAME when it is encoded.
     */
    public record Player(UUID id, String name, Ability ability) {
    }

    /** Server → client: the other players online. */
    public record Players(List<Player> players) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(players.size());
            for (Player player : players) {
                buf.m_130077_(player.id());
                buf.m_130072_(clip(player.name()), MAX_NAME);
                buf.m_130068_(player.ability());
            }
        }

        public static Players decode(FriendlyByteBuf buf) {
            // The count is checked before the list is sized. For example, a count of 5000 or -1
            // throws instead of building anything.
            int n = buf.m_130242_();
            if (n < 0 || n > MAX_PLAYERS) {
                throw new IllegalArgumentException("players: " + n);
            }
            List<Player> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // The argument order here is the read order and must match encode: id, then name,
                // then ability.
                out.add(new Player(buf.m_130259_(), buf.m_130136_(MAX_NAME), buf.m_130066_(Ability.class)));
            }
            return new Players(out);
        }
    }

    /** Client → server: offer a profile to one player. */
    public record Send(UUID to, String profileName, byte[] data) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130077_(to);
            buf.m_130072_(clip(profileName), MAX_NAME);
            // The whole array is written here. The receiving decode reads it with MAX_PACKED as
            // its limit, so the sender must keep data within that size.
            buf.m_130087_(data);
        }

        public static Send decode(FriendlyByteBuf buf) {
            // The sender's payload size is capped at MAX_PACKED as it is read. ShareRelay.send
            // checks the same bound again and refuses an empty payload.
            return new Send(buf.m_130259_(), buf.m_130136_(MAX_NAME), buf.m_130101_(MAX_PACKED));
        }
    }

    /** Server → client: somebody shared a profile with you. {@code id} names
     *  the offer so the answer needs no payload back. */
    public record Offer(int id, UUID from, String fromName, String profileName, byte[] data) {
        public void encode(FriendlyByteBuf buf) {
            // The offer id goes out first; the receiver echoes it in Answer instead of returning
            // the profile.
            buf.m_130130_(id);
            buf.m_130077_(from);
            buf.m_130072_(clip(fromName), MAX_NAME);
            buf.m_130072_(clip(profileName), MAX_NAME);
            buf.m_130087_(data);
        }

        public static Offer decode(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so these reads run in the same
            // order as the writes in encode.
            return new Offer(
                    buf.m_130242_(),
                    buf.m_130259_(),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130136_(MAX_NAME),
                    buf.m_130101_(MAX_PACKED));
        }
    }

    /** Client → server: the receiver's decision. */
    public record Answer(int id, boolean accepted) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(id);
            buf.writeBoolean(accepted);
        }

        public static Answer decode(FriendlyByteBuf buf) {
            return new Answer(buf.m_130242_(), buf.readBoolean());
        }
    }

    /** What became of a share, as told to its sender. */
    public enum Kind {
        /** Relayed to the other player. */
        SENT,
        /** The other player accepted it. */
        ACCEPTED,
        /** The other player declined it. */
        DECLINED,
        /** The other player is not online. */
        GONE,
        /** The other player cannot receive shares, or is the sender. */
        NOT_READY,
        /**
         * ShareRelay.send returns TOO_LARGE when the payload size is 0 or above MAX_PACKED, and
         * OFF when sharing is switched off.
         */
        TOO_LARGE,
        /** Sent again too soon after the previous share. */
        TOO_SOON,
        OFF
    }

    /** Server → client: the fate of an offer. */
    public record Notice(Kind kind, String player, String profile) {
        public void encode(FriendlyByteBuf buf) {
            buf.m_130068_(kind);
            buf.m_130072_(clip(player), MAX_NAME);
            buf.m_130072_(clip(profile), MAX_NAME);
        }

        public static Notice decode(FriendlyByteBuf buf) {
            return new Notice(buf.m_130066_(Kind.class), buf.m_130136_(MAX_NAME), buf.m_130136_(MAX_NAME));
        }
    }

    /**
     * Null becomes the empty string, and a longer string keeps its first MAX_NAME characters. For
     * example, a 70-character name is sent as its first 64.
     */
    private static String clip(String s) {
        return s == null ? "" : s.length() > MAX_NAME ? s.substring(0, MAX_NAME) : s;
    }
}
