/*
 * Keeps per-player cooldown state keyed by UUID. Callers offer a request, execute it only when
 * offer hands it back, then call ran to start the window. Requests refused during the window wait
 * in a single pending slot, which due pops once its tick arrives. Only ran sets last, so skipping
 * it leaves every later offer ready.
 */
package dev.keyflow.armor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player cooldown queue. The newest request always wins: a request made
 * while still on cooldown replaces whatever is waiting instead of stacking
 * behind it, so each player has at most one pending request.
 *
 * @param <R> the queued request type
 */
public final class ArmorCooldown<R> {

    private static final class State<R> {
        long last = Long.MIN_VALUE;   // tick of the last executed change
        R pending;                     // most recent request waiting out the cooldown
        long due;                      // tick at which pending may execute
    }

    private final Map<UUID, State<R>> players = new HashMap<>();

    /**
     * Returns the request when it may execute right now, or null when it was
     * queued instead. Queued work replaces the previous pending request and
     * becomes due one cooldown after the last executed change.
     */
    public R offer(UUID player, R request, long now, long cooldownTicks) {
        State<R> s = players.computeIfAbsent(player, k -> new State<>());
        // The explicit Long.MIN_VALUE test avoids the overflow of now minus Long.MIN_VALUE.
        // Example: last 100, cooldown 20, now 110 is not ready, so the request is stored with due
        // 120 and null is returned; due(120) later pops it.
        boolean ready = s.last == Long.MIN_VALUE || now - s.last >= cooldownTicks;
        // When ready but something is still pending, the newcomer replaces it with a due tick
        // already passed, so it leaves through due() rather than jumping ahead.
        if (ready && s.pending == null) {
            return request;
        }
        s.pending = request;
        s.due = s.last == Long.MIN_VALUE ? now : s.last + cooldownTicks;
        return null;
    }

    /** Marks a change as executed so it starts the player's cooldown window. */
    public void ran(UUID player, long now) {
        players.computeIfAbsent(player, k -> new State<>()).last = now;
    }

    /** Pops and returns every queued request whose moment has come. */
    public List<Map.Entry<UUID, R>> due(long now) {
        List<Map.Entry<UUID, R>> out = new ArrayList<>();
        Iterator<Map.Entry<UUID, State<R>>> it = players.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State<R>> e = it.next();
            State<R> s = e.getValue();
            // Only pending is cleared; the state entry and its last tick stay and keep driving
            // offer and remaining.
            if (s.pending != null && now >= s.due) {
                out.add(Map.entry(e.getKey(), s.pending));
                s.pending = null;
            }
        }
        return out;
    }

    /** Ticks until this player's last executed change may repeat; 0 when free. */
    public long remaining(UUID player, long now, long cooldownTicks) {
        State<R> s = players.get(player);
        if (s == null || s.last == Long.MIN_VALUE) return 0;
        return Math.max(0, s.last + cooldownTicks - now);
    }

    public void forget(UUID player) {
        players.remove(player);
    }

    public void clear() {
        players.clear();
    }
}
