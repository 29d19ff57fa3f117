/*
 * Part of the stand-in of Minecraft 1.20.1's client, for running the mod here without the game:
 * playing on a server on this machine, joined by its port over a loopback socket (see
 * net.minecraft.server.Main for the server's end). Mod packets travel encoded; what arrives is
 * queued and handled on the client's main thread.
 */
package net.minecraft.client.main;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.LoopbackConnection;
import net.minecraft.network.LoopbackConnection.Frame;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkRegistry;

/** The connection to a server on this machine, and what the client does with what it sends. */
public final class RemoteLink implements ServerLink {
    private final int port;
    private final Queue<Frame> received = new ConcurrentLinkedQueue<>();
    private volatile LoopbackConnection connection;
    /** The item and world lines sent to the server so far. */
    private int controlsSent;

    /** Plays on the server listening on this loopback port. */
    public RemoteLink(int port) {
        this.port = port;
    }

    @Override
    public void join(Minecraft mc, String playerName) throws Exception {
        controlsSent = 0;
        connection = new LoopbackConnection(new Socket(InetAddress.getLoopbackAddress(), port));
        List<String> hello = new ArrayList<>(List.of(playerName));
        NetworkRegistry.channelVersions().forEach((name, version) -> hello.add(name + "=" + version));
        connection.send(new Frame("hello", hello, new byte[0]));
        Frame answer = connection.read();
        if (!answer.kind().equals("welcome")) {
            connection.close();
            throw new IllegalStateException("the server refused: " + answer.words());
        }
        Map<ResourceLocation, String> channels = new LinkedHashMap<>();
        for (String word : answer.words()) {
            int eq = word.indexOf('=');
            channels.put(new ResourceLocation(word.substring(0, eq)), word.substring(eq + 1));
        }
        NetworkRegistry.setPeerChannels(connection, channels);
        NetworkRegistry.setClientTransport((channel, index, data) ->
                connection.send(new Frame("payload", List.of(channel.toString(), String.valueOf(index)), data)));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(playerName.getBytes()), playerName);
        ClientLevel level = new ClientLevel(Level.f_46428_);
        mc.f_91073_ = level;
        mc.f_91072_ = new MultiPlayerGameMode(GameType.SURVIVAL);
        mc.f_91074_ = new LocalPlayer(level, profile, new ClientPacketListener(Set.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        LoopbackConnection current = connection;
        // What arrives after this player left (e.g. the end of the connection) is not for the next join.
        connection.startReading("Client connection", frame -> {
            if (connection == current) received.add(frame);
        }, () -> {
            if (connection == current) received.add(new Frame("closed"));
        });
    }

    @Override
    public void chat(String line) {
        connection.send(new Frame("chat", line));
    }

    @Override
    public void control(String line) {
        controlsSent++;
        connection.send(new Frame("control", line));
    }

    @Override
    public void carriedItem(int slot) {
        connection.send(new Frame("slot", String.valueOf(slot)));
    }

    @Override
    public void tick(Minecraft mc) {
        for (Frame frame; (frame = received.poll()) != null; ) {
            List<String> w = frame.words();
            switch (frame.kind()) {
                case "payload" -> NetworkRegistry.receiveOnClient(new ResourceLocation(w.get(0)), Integer.parseInt(w.get(1)), frame.data());
                case "message" -> mc.f_91065_.m_93076_().m_93785_(Component.m_237113_(w.get(0)));
                case "items" -> {
                    // The server's copy of the inventory, as the game's slot updates bring it; a copy
                    // made before the server applied every item line sent is out of date.
                    if (mc.f_91074_ == null || Integer.parseInt(w.get(0)) != controlsSent) break;
                    Inventory inv = mc.f_91074_.m_150109_();
                    for (int i = 0; i + 1 < w.size(); i++) {
                        String[] item = w.get(i + 1).split(" ");
                        inv.m_6836_(i, item[0].equals("-") ? ItemStack.f_41583_
                                : new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(item[0])), Integer.parseInt(item[1])));
                    }
                }
                case "closed" -> System.out.println("[Game] Disconnected from the server");
                default -> System.out.println("[Game] Unknown frame from the server: " + frame.kind());
            }
        }
    }

    @Override
    public void leave(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NetworkRegistry.setClientTransport(null);
        connection.close();
        connection = null;
        received.clear();
        mc.f_91074_ = null;
        mc.f_91073_ = null;
        mc.f_91072_ = null;
    }
}
