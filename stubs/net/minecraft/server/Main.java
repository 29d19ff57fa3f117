/*
 * Stand-in of Minecraft 1.20.1's dedicated server start (net.minecraft.server.Main), for running
 * the mod here without the game: it has Forge's loader stand-in build the mods on the dedicated
 * server side, starts the server, listens for players on a loopback port and ticks 20 times a
 * second, while lines typed on standard input stand in for the server console.
 *
 * Settings: --gameDir DIR (default run/server), --port N (default 25565), --mod CLASS (also build
 * that @Mod class, repeatable). Console lines: op NAME, deop NAME, list, stop, and any command of
 * the server (e.g. "omnikey armorswitch on"), run as the console.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.LoopbackConnection;
import net.minecraft.network.LoopbackConnection.Frame;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerControls;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.StandInLoader;
import net.minecraftforge.network.NetworkRegistry;

/** The dedicated server: its start, its players' connections and its tick loop. */
public final class Main {
    private final MinecraftServer server = new MinecraftServer(null);
    private final Path gameDir;
    /** The players joined, with the inventory last sent to their client. */
    private final Map<ServerPlayer, String> sentItems = new ConcurrentHashMap<>();
    /** The item and world lines applied so far for each player, which its client counts too. */
    private final Map<ServerPlayer, Integer> controls = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private Main(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Starts the server with the settings above and serves until "stop". */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> opts = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.computeIfAbsent(args[i].replaceFirst("^--", ""), k -> new ArrayList<>()).add(args[i + 1]);
        }
        Path dir = Path.of(opts.getOrDefault("gameDir", List.of("run/server")).get(0)).toAbsolutePath();
        int port = Integer.parseInt(opts.getOrDefault("port", List.of("25565")).get(0));
        Files.createDirectories(dir);
        StandInLoader.loadMods(Dist.DEDICATED_SERVER, dir, opts.getOrDefault("mod", List.of()));
        StandInLoader.setUpServer();
        new Main(dir).run(port);
        System.exit(0);
    }

    /** Listens, reads the console and ticks until stopped. */
    private void run(int port) throws Exception {
        server.startServer(gameDir);
        NetworkRegistry.setServerTransport((player, channel, index, data) ->
                connection(player).send(new Frame("payload", List.of(channel.toString(), String.valueOf(index)), data)));
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) accept(listener.accept());
            } catch (Exception e) {
                // the listener closed
            }
        }, "Server connections");
        accept.setDaemon(true);
        accept.start();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String typed = line.trim();
                    if (!typed.isEmpty()) server.execute(() -> console(typed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            running = false;
        }, "Server console");
        console.setDaemon(true);
        console.start();
        System.out.println("[Game] Ready: listening on " + listener.getLocalSocketAddress() + "; console: op NAME, deop NAME, list, stop, or a command");

        long nextTick = Util.m_137550_();
        long configTime = configTime();
        while (running) {
            server.tickFully();
            for (ServerPlayer player : sentItems.keySet()) sendToClient(player);
            if (server.m_129921_() % 20 == 0 && configTime() != configTime) {
                configTime = configTime();
                ConfigTracker.reloadConfigs(ModConfig.Type.SERVER);
            }
            nextTick += 50;
            Thread.sleep(Math.max(0, nextTick - Util.m_137550_()));
        }
        server.stopServer();
        listener.close();
        System.out.println("[Game] Stopped");
    }

    /** The latest change time of the files in serverconfig/. */
    private long configTime() {
        try (Stream<Path> files = Files.list(gameDir.resolve("serverconfig"))) {
            return files.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** One console line: the server's own console commands, else a command run as the console. */
    private void console(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "stop", "quit" -> running = false;
            case "op", "deop" -> {
                if (w.length < 2) {
                    System.out.println("Usage: " + w[0] + " NAME");
                    return;
                }
                ServerPlayer online = server.m_6846_().m_11255_(w[1]);
                GameProfile profile = online != null ? online.m_36316_() : profileOf(w[1]);
                server.setOp(profile, w[0].equals("op"));
                System.out.println(w[0].equals("op") ? "Made " + profile.getName() + " a server operator"
                        : "Made " + profile.getName() + " no longer a server operator");
            }
            case "list" -> {
                List<String> names = new ArrayList<>();
                for (ServerPlayer p : server.m_6846_().m_11314_()) names.add(p.m_36316_().getName());
                System.out.println("There are " + names.size() + " players online: " + String.join(", ", names));
            }
            default -> server.m_129892_().m_230957_(server.m_129893_(), line);
        }
    }

    /** The profile of a player name, with the id its client uses (offline mode). */
    static GameProfile profileOf(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name);
    }

    /** A client connected: its frames are handled on the server's main thread, in order. */
    private void accept(Socket socket) throws Exception {
        LoopbackConnection connection = new LoopbackConnection(socket);
        ServerPlayer[] player = new ServerPlayer[1];
        connection.startReading("Server connection", frame -> server.execute(() -> {
            if (frame.kind().equals("hello")) player[0] = hello(connection, frame);
            else if (player[0] != null) receive(player[0], frame);
        }), () -> server.execute(() -> {
            if (player[0] == null || sentItems.remove(player[0]) == null) return;
            controls.remove(player[0]);
            server.leavePlayer(player[0]);
            System.out.println(player[0].m_36316_().getName() + " left the game");
        }));
    }

    /** The first frame of a client: its player name and its mods' channels; the player joins. */
    private ServerPlayer hello(LoopbackConnection connection, Frame frame) {
        Map<ResourceLocation, String> channels = new LinkedHashMap<>();
        for (String word : frame.words().subList(1, frame.words().size())) {
            int eq = word.indexOf('=');
            channels.put(new ResourceLocation(word.substring(0, eq)), word.substring(eq + 1));
        }
        if (!NetworkRegistry.acceptsPeer(channels, false)) {
            connection.send(new Frame("refused", "Incompatible mod channel versions"));
            connection.close();
            return null;
        }
        NetworkRegistry.setPeerChannels(connection, channels);
        List<String> ours = new ArrayList<>();
        NetworkRegistry.channelVersions().forEach((name, version) -> ours.add(name + "=" + version));
        connection.send(new Frame("welcome", ours, new byte[0]));
        ServerPlayer player = server.joinPlayer(profileOf(frame.words().get(0)), connection);
        sentItems.put(player, "");
        System.out.println(player.m_36316_().getName() + " joined the game");
        return player;
    }

    /** A frame from a joined player. */
    private void receive(ServerPlayer player, Frame frame) {
        List<String> w = frame.words();
        switch (frame.kind()) {
            case "payload" -> NetworkRegistry.receiveOnServer(player, new ResourceLocation(w.get(0)), Integer.parseInt(w.get(1)), frame.data());
            case "chat" -> server.handleChat(player, w.get(0));
            case "control" -> {
                controls.merge(player, 1, Integer::sum);
                try {
                    PlayerControls.apply(player, w.get(0).split(" "), server::m_129880_);
                } catch (RuntimeException e) {
                    System.out.println("Could not apply \"" + w.get(0) + "\" to " + player.m_36316_().getName() + ": " + e);
                }
            }
            case "slot" -> player.m_150109_().f_35977_ = Integer.parseInt(w.get(0));
            default -> System.out.println("Unknown frame " + frame.kind());
        }
    }

    /** Sends a player's new system messages, and its inventory when it changed (the game's slot updates). */
    private void sendToClient(ServerPlayer player) {
        LoopbackConnection connection = connection(player);
        for (Component message : player.messages) connection.send(new Frame("message", message.getString()));
        player.messages.clear();
        Inventory inv = player.m_150109_();
        // Like the game's state id, the count of lines applied lets the client drop an outdated copy.
        List<String> items = new ArrayList<>(List.of(String.valueOf(controls.getOrDefault(player, 0))));
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            items.add(stack.m_41619_() ? "-" : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + " " + stack.m_41613_());
        }
        String all = String.join(",", items);
        if (!all.equals(sentItems.get(player))) {
            sentItems.put(player, all);
            connection.send(new Frame("items", items, new byte[0]));
        }
    }

    private static LoopbackConnection connection(ServerPlayer player) {
        return (LoopbackConnection) player.f_8906_.f_9742_;
    }
}
