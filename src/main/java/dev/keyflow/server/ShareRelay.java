/*
 * Holds share offers between the send and the answer, keyed by an int id, and enforces a minimum
 * gap in ticks between one sender's offers. send runs its checks in a fixed order. It records the
 * sender's time and the pending offer only when every check passes. answer removes an offer only
 * for the player it was addressed to. Every method synchronizes on the instance, so the two maps
 * change together.
 */
package dev.keyflow.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Pending share offers and the per-sender rate limit. It never looks inside
 * the bytes it forwards. {@code now} is the server tick.
 */
public final class ShareRelay {

    /** Fewest ticks between one player's offers. */
    public static final long MIN_GAP_TICKS = 60L;

    /** Offers held open at once, across all senders; beyond this the oldest
     *  are dropped. */
    static final int MAX_PENDING = 1000;

    /**
     * Only routing data is kept here; the profile bytes go straight to the recipient and are not
     * stored.
     */
    public record Pending(int id, UUID from, String fromName, UUID to, String profileName) {
    }

    /** {@code refused} is null when the offer was taken; otherwise it is the
     *  status the sender must be shown and {@code id} means nothing. */
    public record SendResult(ShareMessages.Kind refused, int id) {
        public boolean ok() {
            return refused == null;
        }
    }

    /** Pending offers by id. Insertion-ordered, so trimming evicts oldest. */
    private final Map<Integer, Pending> pending = new LinkedHashMap<>();
    /**
     * This is the tick of each sender's last accepted offer. Refused sends never update it.
     */
    private final Map<UUID, Long> lastSend = new HashMap<>();
    private int nextId = 1;

    /**
     * Offer a packed profile to another player. Each refusal answers with its
     * own status.
     */
    public synchronized SendResult send(boolean enabled, UUID from, String fromName, UUID to, boolean toReady, String profileName, int size, long now) {
        if (!enabled) {
            return new SendResult(ShareMessages.Kind.OFF, 0);
        }
        // The self-check runs first, so offering to yourself reports NOT_READY even when the size
        // is also out of range.
        if (from.equals(to)) {
            return new SendResult(ShareMessages.Kind.NOT_READY, 0);
        }
        if (size <= 0 || size > ShareMessages.MAX_PACKED) {
            return new SendResult(ShareMessages.Kind.TOO_LARGE, 0);
        }
        if (!toReady) {
            return new SendResult(ShareMessages.Kind.NOT_READY, 0);
        }
        Long last = lastSend.get(from);
        // For example, with the last offer at tick 100, a send at tick 150 has a gap of 50, below
        // 60, so it gets TOO_SOON. At tick 160 it passes.
        if (last != null && now - last < MIN_GAP_TICKS) {
            return new SendResult(ShareMessages.Kind.TOO_SOON, 0);
        }
        // The time is stamped only after all checks pass, so a refused attempt does not restart
        // the sender's wait.
        lastSend.put(from, now);
        int id = nextId++;
        // After id MAX_VALUE - 1 is handed out, the counter goes back to 1, so ids stay between 1
        // and MAX_VALUE - 1.
        if (nextId == Integer.MAX_VALUE) {
            nextId = 1;
        }
        pending.put(id, new Pending(id, from, fromName, to, profileName));
        // Each call adds one entry, so this removes at most the single oldest offer, the first key
        // in insertion order.
        while (pending.size() > MAX_PENDING) {
            Iterator<Integer> it = pending.keySet().iterator();
            it.next();
            it.remove();
        }
        return new SendResult(null, id);
    }

    /**
     * Resolve an offer; it is consumed, so a second answer finds nothing.
     * An id addressed to another player finds nothing too.
     */
    public synchronized Pending answer(UUID by, int id) {
        Pending p = pending.get(id);
        // An unknown id and an id meant for someone else both return null, and neither removes the
        // offer.
        if (p == null || !p.to().equals(by)) {
            return null;
        }
        pending.remove(id);
        return p;
    }

    /** Drop the offers addressed to a player who left, and their rate
     *  counter. */
    public synchronized void left(UUID player) {
        // Only offers addressed to the leaving player are dropped; offers they sent stay pending
        // until answered or evicted.
        lastSend.remove(player);
        pending.values().removeIf(p -> p.to().equals(player));
    }

    public synchronized int pendingCount() {
        return pending.size();
    }

    /** All state, for world shutdown. */
    public synchronized void clear() {
        pending.clear();
        lastSend.clear();
    }
}
