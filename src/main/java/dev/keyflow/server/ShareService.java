/*
 * Connects the sharing network handlers and the sharing command to one ShareRelay and a READY set
 * of peer players. A player joins READY only when its Hello reports protocol 2 or higher. Status
 * broadcasts and list abilities depend on that set. onSend looks up the recipient and lets the
 * relay accept or refuse the offer. On success it sends an Offer to the recipient and a Notice to
 * the sender. onAnswer removes the offer and tells the sender the result if they are still online.
 * Logout and server stop clear the player state and the offers.
 */
package dev.keyflow.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.keyflow.KeyFlowMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of profile sharing: relays offers between players and serves
 * the {@code /omnikey sharing} switch.
 */
public final class ShareService {

    /**
     * There is one relay for the whole server; its synchronized methods order the calls from every
     * handler.
     */
    private static final ShareRelay RELAY = new ShareRelay();

    /** Players whose OmniKey advertised a share-capable protocol. {@link
     *  #onLogout} removes them. */
    private static final Set<UUID> READY = ConcurrentHashMap.newKeySet();

    private ShareService() {
    }

    /**
     * The config is read on every call, so a toggle takes effect for the very next send.
     */
    static boolean enabled() {
        return ServerArmorConfig.sharing();
    }

    /** Nothing is sent on login; the status goes out once the client says
     *  hello. */
    static void onLogin(ServerPlayer player) {
    }

    private static void sendStatus(ServerPlayer player) {
        OmniKeyNetwork.sendTo(player, new ShareMessages.Status(enabled()));
    }

    /** Forget a player who left, along with the offers addressed to them. */
    static void onLogout(UUID player) {
        READY.remove(player);
        RELAY.left(player);
    }

    /** The server stopped: no player or offer survives it. */
    static void onStopped() {
        READY.clear();
        RELAY.clear();
    }

    /** Tell every peer what the server now allows. */
    static void broadcastStatus(MinecraftServer server) {
        // Only READY players are sent the status, the same peers that onHello already told.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (READY.contains(p.m_20148_())) {
                sendStatus(p);
            }
        }
    }

    static void onHello(ServerPlayer player, ShareMessages.Hello msg) {
        // A client that reports 1 is never added and gets no status.
        if (player == null || msg.protocol() < ShareMessages.PROTOCOL) {
            return;
        }
        READY.add(player.m_20148_());
        sendStatus(player);
    }

    static ShareMessages.Ability abilityOf(ServerPlayer p) {
        if (READY.contains(p.m_20148_())) {
            return ShareMessages.Ability.READY;
        }
        // A player not in READY is checked for OmniKey at all: with it they are OLD_OMNIKEY,
        // without it NO_OMNIKEY.
        return OmniKeyNetwork.hasOmniKey(p) ? ShareMessages.Ability.OLD_OMNIKEY : ShareMessages.Ability.NO_OMNIKEY;
    }

    static void onListRequest(ServerPlayer player) {
        if (player == null) {
            return;
        }
        List<ShareMessages.Player> list = new ArrayList<>();
        for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
            if (p == player) {
                continue;
            }
            list.add(new ShareMessages.Player(p.m_20148_(), p.m_36316_().getName(), abilityOf(p)));
        }
        // Names are compared ignoring case, so "alex" sorts before "Bob".
        list.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        OmniKeyNetwork.sendTo(player, new ShareMessages.Players(list));
    }

    static void onSend(ServerPlayer from, ShareMessages.Send msg) {
        if (from == null || msg == null) {
            return;
        }
        // to is null when the recipient is offline. Then toReady is false, the relay refuses the
        // offer, and the notice below reports GONE.
        ServerPlayer to = from.f_8924_.m_6846_().m_11259_(msg.to());
        boolean toReady = to != null && READY.contains(to.m_20148_());
        String toName = to != null ? to.m_36316_().getName() : "That player";
        // The size is the length of the received array, and the server's tick value is passed as
        // the relay's now for the rate gap.
        ShareRelay.SendResult r = RELAY.send(enabled(), from.m_20148_(),
                from.m_36316_().getName(), msg.to(), toReady,
                msg.profileName(), msg.data().length, from.f_8924_.m_129921_());
        if (!r.ok()) {
            // A recipient who is not online is reported as gone, whatever
            // the relay refused for.
            OmniKeyNetwork.sendTo(from, new ShareMessages.Notice(
                    to == null ? ShareMessages.Kind.GONE : r.refused(), toName, msg.profileName()));
            return;
        }
        // Here to is non-null, because the relay accepts only when toReady was true, and that
        // requires a found player.
        OmniKeyNetwork.sendTo(to, new ShareMessages.Offer(
                r.id(), from.m_20148_(), from.m_36316_().getName(),
                msg.profileName(), msg.data()));
        OmniKeyNetwork.sendTo(from, new ShareMessages.Notice(ShareMessages.Kind.SENT, toName, msg.profileName()));
        KeyFlowMod.LOGGER.info("[OmniKey] {} shared profile '{}' with {}",
                from.m_36316_().getName(), msg.profileName(), toName);
    }

    static void onAnswer(ServerPlayer by, ShareMessages.Answer msg) {
        if (by == null || msg == null) {
            return;
        }
        ShareRelay.Pending p = RELAY.answer(by.m_20148_(), msg.id());
        if (p == null) {
            // Answered twice, not addressed to this player, or already
            // dropped: nothing to relay.
            return;
        }
        // The offer is already consumed. If the sender has left, the answer simply goes
        // unreported.
        ServerPlayer sender = by.f_8924_.m_6846_().m_11259_(p.from());
        if (sender != null) {
            OmniKeyNetwork.sendTo(sender, new ShareMessages.Notice(
                    msg.accepted() ? ShareMessages.Kind.ACCEPTED : ShareMessages.Kind.DECLINED,
                    by.m_36316_().getName(), p.profileName()));
        }
    }

    /** {@code /omnikey sharing}: show or write the switch. */
    static LiteralArgumentBuilder<CommandSourceStack> command() {
        // A bare "sharing" shows the switch; "on" or "off" writes it through toggle.
        return Commands.m_82127_("sharing")
                .executes(ShareService::status)
                .then(Commands.m_82127_("on").executes(ctx -> toggle(ctx, true)))
                .then(Commands.m_82127_("off").executes(ctx -> toggle(ctx, false)));
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(statusLine()), false);
        return 1;
    }

    /**
     * The value is set and saved first, then broadcast, so every peer receives the new state
     * rather than the old one.
     */
    private static int toggle(CommandContext<CommandSourceStack> ctx, boolean on) {
        ServerArmorConfig.SHARING.set(on);
        ServerArmorConfig.SPEC.save();
        KeyFlowMod.LOGGER.info("[OmniKey] Profile sharing turned {} by {}",
                on ? "on" : "off", ctx.getSource().m_81368_());
        broadcastStatus(ctx.getSource().m_81377_());
        ctx.getSource().m_288197_(() -> Component.m_237113_(statusLine()), true);
        return 1;
    }

    /**
     * This reads the config again, so after a toggle it reports the value that was just set.
     */
    static String statusLine() {
        return enabled() ? "OmniKey profile sharing is on" : "OmniKey profile sharing is off";
    }
}
