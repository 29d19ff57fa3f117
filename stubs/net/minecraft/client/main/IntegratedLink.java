/*
 * Part of the stand-in of Minecraft 1.20.1's client, for running the mod here without the game:
 * single player, with the server running in the same process (the game's integrated server). Mod
 * packets are still encoded and decoded; they are handed over in memory.
 */
package net.minecraft.client.main;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerControls;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkRegistry;

/** The integrated server and the one player on it. */
public final class IntegratedLink implements ServerLink {
    private final Path gameDir;
    private IntegratedServer server;
    private ServerPlayer player;
    private long nextTick;
    /** The item and world lines handed to the server, and those it has applied. */
    private int controlsSent, controlsApplied;
    /** The server's copy of the player's items, as last brought to the client. */
    private String itemsCopied;

    /** Single player in this game folder. */
    public IntegratedLink(Path gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public void join(Minecraft mc, String playerName) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(playerName.getBytes()), playerName);
        server = new IntegratedServer(profile);
        mc.singleplayerServer = server;
        server.startServer(gameDir);
        Connection connection = new Connection();
        NetworkRegistry.setPeerChannels(connection, NetworkRegistry.channelVersions());
        NetworkRegistry.setServerTransport((to, channel, index, data) -> NetworkRegistry.receiveOnClient(channel, index, data));
        NetworkRegistry.setClientTransport((channel, index, data) -> NetworkRegistry.receiveOnServer(player, channel, index, data));
        player = server.joinPlayer(profile, connection);
        ClientLevel level = new ClientLevel(Level.f_46428_);
        mc.f_91073_ = level;
        mc.f_91072_ = new MultiPlayerGameMode(GameType.SURVIVAL);
        mc.f_91074_ = new LocalPlayer(level, profile, new ClientPacketListener(Set.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        nextTick = Util.m_137550_();
        controlsSent = controlsApplied = 0;
        itemsCopied = null;
    }

    @Override
    public void chat(String line) {
        server.execute(() -> server.handleChat(player, line));
    }

    @Override
    public void control(String line) {
        controlsSent++;
        server.execute(() -> {
            controlsApplied++;
            PlayerControls.apply(player, line.split(" "), server::m_129880_);
        });
    }

    @Override
    public void carriedItem(int slot) {
        server.execute(() -> player.m_150109_().f_35977_ = slot);
    }

    @Override
    public void tick(Minecraft mc) {
        if (server == null) return;
        // The server keeps its own 20 ticks a second, whatever the client's speed; a pause screen stops them.
        boolean ran = false;
        while (Util.m_137550_() >= nextTick) {
            if (mc.m_91104_()) server.tickPaused();
            else server.tickFully();
            nextTick += 50;
            ran = true;
        }
        for (Component message : player.messages) mc.f_91065_.m_93076_().m_93785_(message);
        player.messages.clear();
        // The server's changes to the player's items, as the game's slot updates bring them; they
        // happen only in the server's passes, and a copy made before the server applied every item
        // line sent is out of date.
        if (!ran) return;
        Inventory held = player.m_150109_();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < held.m_6643_(); i++) items.append(held.m_8020_(i)).append(',');
        if (controlsApplied != controlsSent || items.toString().equals(itemsCopied)) return;
        itemsCopied = items.toString();
        for (int i = 0; i < held.m_6643_(); i++) mc.f_91074_.m_150109_().m_6836_(i, held.m_8020_(i).m_41777_());
    }

    @Override
    public void leave(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.stopServer();
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        mc.f_91072_ = null;
        mc.singleplayerServer = null;
        server = null;
    }
}
