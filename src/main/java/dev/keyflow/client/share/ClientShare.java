/*
 * Tracks on the client whether the server can share keybinding profiles, sends profiles to other
 * players and holds offers received from them until the player accepts or declines. sayHello
 * announces support, and the server's Status reply sets the state that requestPlayers and the
 * share screen depend on. Sends record a per-player outcome that later Notice messages update,
 * while incoming Offer messages queue up in a bounded list. Every outgoing message goes through
 * the replaceable sender, and all shared state is static and guarded by the class lock.
 */
package dev.keyflow.client.share;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.config.ProfileShare;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.profile.Profile;
import dev.keyflow.server.OmniKeyNetwork;
import dev.keyflow.server.ShareMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class ClientShare {

    /**
     * Null until a Status message arrives, which state() reports as OLD_SERVER_MOD, meaning the
     * server mod never replied to the hello.
     */
    private static Boolean enabled;
    /**
     * Set before the send is attempted, so a hello that throws is logged and not retried until
     * reset() clears the flag.
     */
    private static boolean helloSent;

    public enum State { NO_SERVER_MOD, OLD_SERVER_MOD, OFF, ON }

    /**
     * Passing null puts back the default sender that writes to the OmniKey network channel.
     */
    static synchronized void setSenderForTesting(Consumer<Object> s) {
        sender = s != null ? s : msg -> OmniKeyNetwork.CHANNEL.sendToServer(msg);
    }

    /**
     * Returns every field to its starting value, including the player list, throttle time, queued
     * offers and send outcomes, so nothing carries over into the next session.
     */
    public static synchronized void reset() {
        enabled = null;
        helloSent = false;
        players = List.of();
        playersAsked = 0;
        waiting.clear();
        sent.clear();
    }

    public static synchronized void sayHello() {
        if (helloSent) return;
        helloSent = true;
        try {
            // The argument is the share protocol level this client announces.
            sender.accept(new ShareMessages.Hello(ShareMessages.PROTOCOL));
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not tell the server this game can share profiles", e);
        }
    }

    public static synchronized void onStatus(ShareMessages.Status msg) {
        enabled = msg.enabled();
    }

    public static synchronized State state() {
        // Without a world or an armor status there is no server mod to talk to, whatever enabled
        // holds.
        if (!ClientArmor.inWorld() || ClientArmor.status() == null) return State.NO_SERVER_MOD;
        if (enabled == null) return State.OLD_SERVER_MOD;
        return enabled ? State.ON : State.OFF;
    }

    private static List<ShareMessages.Player> players = List.of();
    /**
     * Time of the last list request in epoch milliseconds, and 0 until the first one.
     */
    private static long playersAsked;

    public static synchronized void requestPlayers() {
        long now = System.currentTimeMillis();
        // Requests are throttled to one per 2 seconds: asked at 10 000 ms, a call at 11 500 is
        // dropped and one at 12 000 goes out.
        if (state() != State.ON || now - playersAsked < 2_000) return;
        playersAsked = now;
        sender.accept(new ShareMessages.ListRequest());
    }

    public static synchronized void onPlayers(ShareMessages.Players msg) {
        // Copied so later changes to the message's list cannot alter what players() hands out.
        players = List.copyOf(msg.players());
    }

    public static synchronized List<ShareMessages.Player> players() {
        return players;
    }

    public enum Outcome { SENT, ADDED, DECLINED }

    public record Sent(String profileName, Outcome outcome) {}

    /**
     * Keyed by lower-cased player name, so "Alex" and "alex" share one entry, and the latest
     * outcome replaces the previous one.
     */
    private static final Map<String, Sent> sent = new HashMap<>();

    /**
     * The name must not be null, and null is returned when nothing was sent to that player in this
     * session.
     */
    public static synchronized Sent sentTo(String playerName) {
        return sent.get(playerName.toLowerCase(Locale.ROOT));
    }

    private static Consumer<Object> sender =
            msg -> OmniKeyNetwork.CHANNEL.sendToServer(msg);

    /**
     * Returns null on success or a message to show the player; an entry in the outcome map is
     * recorded only after the message has been handed to the sender.
     */
    public static synchronized String send(ShareMessages.Player player, Profile profile) {
        byte[] data;
        try {
            data = ProfileShare.pack(profile);
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.error(
                    "[OmniKey] Could not pack profile '{}' to share", profile.getDisplayName(), e);
            return "Could not pack this profile";
        }
        // Packed data over 30 000 bytes is refused on the client before anything is sent.
        if (data.length > ShareMessages.MAX_PACKED) {
            return "Too large to send here: copy it as a code instead";
        }
        sender.accept(new ShareMessages.Send(
                player.id(), profile.getDisplayName(), data));
        sent.put(player.name().toLowerCase(Locale.ROOT),
                new Sent(profile.getDisplayName(), Outcome.SENT));
        return null;
    }

    public static synchronized void onNotice(ShareMessages.Notice msg) {
        HudOverlay hud = HudOverlay.getInstance();
        String who = msg.player();
        String what = msg.profile();
        KeyFlowMod.LOGGER.info("[OmniKey] Share: {} ({}, {})", msg.kind(), who, what);

        // Only a reply from the recipient changes the recorded outcome; a SENT notice leaves the
        // entry that send() already wrote.
        if (msg.kind() == ShareMessages.Kind.ACCEPTED
                || msg.kind() == ShareMessages.Kind.DECLINED) {
            sent.put(who.toLowerCase(Locale.ROOT), new Sent(what,
                    msg.kind() == ShareMessages.Kind.ACCEPTED
                            ? Outcome.ADDED : Outcome.DECLINED));
        }

        switch (msg.kind()) {
            case SENT ->
                    hud.notifyNotice("Sent to " + who, what, false, 3000);
            case ACCEPTED ->
                    hud.notifyNotice(who + " added your profile", what, false, 5000);
            case DECLINED ->
                    hud.notifyNotice(who + " declined your profile", what, true, 5000);
            default -> {
                // Any failure kind removes the entry, so the share screen stops showing a send
                // that never arrived.
                sent.remove(who.toLowerCase(Locale.ROOT));
                String why = switch (msg.kind()) {
                    case GONE -> who + " isn't here any more";
                    case NOT_READY -> who + " needs OmniKey 1.4 or later";
                    case TOO_LARGE -> "Too large to send: copy it as a code instead";
                    case TOO_SOON -> "Wait a moment before sending another";
                    case OFF -> "Sharing is off on this server";
                    default -> "Not sent";
                };
                hud.notifyNotice("Not sent: " + what, why, true, 4000);
            }
        }
    }

    public record Incoming(
            int id, UUID from, String fromName, String profileName,
            ProfileShare.Preview preview, long receivedAt) {}

    private static final List<Incoming> waiting = new ArrayList<>();

    public static final int MAX_WAITING = 10;

    public static synchronized void onOffer(ShareMessages.Offer msg) {
        ProfileShare.Preview preview;
        try {
            preview = ProfileShare.readPacked(msg.data());
        } catch (ProfileShare.ShareException e) {
            KeyFlowMod.LOGGER.warn(
                    "[OmniKey] {} sent a profile that could not be read: {}",
                    msg.fromName(), e.getMessage());
            // An unreadable offer is declined at once, so the sender gets an answer even though it
            // never enters the queue.
            answer(msg.id(), false);
            HudOverlay.getInstance().notifyNotice(
                    msg.fromName() + " sent a profile", "It could not be read: " + e.getMessage(),
                    true, 5000);
            return;
        }

        // A newer offer from the same sender with the same profile name, compared ignoring case,
        // replaces the older one and is not queued a second time.
        waiting.removeIf(i -> i.from().equals(msg.from())
                && i.profileName().equalsIgnoreCase(msg.profileName()));
        waiting.add(new Incoming(msg.id(), msg.from(), msg.fromName(),
                msg.profileName(), preview, System.currentTimeMillis()));
        while (waiting.size() > MAX_WAITING) waiting.remove(0);

        HudOverlay.getInstance().notifyNotice(
                msg.fromName() + " wants to share a profile",
                msg.profileName() + " \u00b7 open OmniKey's Share to see it",
                false, 7000);
    }

    /**
     * Returns a copy in reverse arrival order, so callers can loop over it while accept or decline
     * changes the queue.
     */
    public static synchronized List<Incoming> waiting() {
        List<Incoming> out = new ArrayList<>(waiting);
        Collections.reverse(out); // newest first
        return out;
    }

    public static synchronized int waitingCount() {
        return waiting.size();
    }

    /**
     * The import runs first; if it throws, the offer stays queued and no answer is sent.
     */
    public static synchronized Profile accept(Incoming in) {
        Profile p = ProfileShare.importProfile(in.preview(),
                KeyFlowMod.getProfileManager(), KeyFlowMod.getActionRegistry());
        waiting.remove(in);
        answer(in.id(), true);
        return p;
    }

    public static synchronized void decline(Incoming in) {
        waiting.remove(in);
        answer(in.id(), false);
    }

    /**
     * Failures are logged, not thrown, so accept, decline and onOffer still finish their queue
     * changes.
     */
    private static void answer(int id, boolean accepted) {
        try {
            sender.accept(new ShareMessages.Answer(id, accepted));
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not answer a share request", e);
        }
    }

    static synchronized void addForTesting(Incoming in) {
        waiting.add(in);
    }

    /**
     * Negative ages from clock changes become 0, and the division truncates: 90 s gives "1 min
     * ago" and 7 200 s gives "2 h ago".
     */
    public static String ago(long at) {
        long s = Math.max(0, (System.currentTimeMillis() - at) / 1000);
        if (s < 60) return "just now";
        if (s < 3600) return (s / 60) + " min ago";
        return (s / 3600) + " h ago";
    }

    private ClientShare() {}
}
