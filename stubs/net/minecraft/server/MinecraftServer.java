/*
 * Stand-in of Minecraft 1.20.1's MinecraftServer, for running the mod here without the game.
 */
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A server: its player list (with the ops), its levels (overworld, nether, end), its commands, a
 * tick counter, and tasks queued with {@link #execute} that run at the next tick. A single-player
 * server knows its owner's profile; a dedicated one has none.
 */
public class MinecraftServer implements Executor {
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameProfile singleplayerProfile;
    private volatile int tickCount;

    /** A server owned by {@code singleplayerProfile} (single player), or by nobody when null (dedicated). */
    public MinecraftServer(GameProfile singleplayerProfile) {
        this.singleplayerProfile = singleplayerProfile;
        for (ResourceKey<Level> dimension : java.util.List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
            levels.put(dimension, new ServerLevel(dimension));
        }
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getTickCount: ticks run so far. */
    public int m_129921_() {
        return tickCount;
    }

    /** tickServer: counts one tick, then runs the tasks queued until now. */
    public void m_5705_(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Queues {@code task} to run on the server at its next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** isSingleplayerOwner: whether {@code profile} owns this single-player server. */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && profile != null && singleplayerProfile.getName().equalsIgnoreCase(profile.getName());
    }

    /** getProfilePermissions: an op's level, 4 for the single-player owner, else 0. */
    public int m_129944_(GameProfile profile) {
        if (playerList.m_11303_(profile)) return playerList.opLevel(profile);
        return m_7779_(profile) ? 4 : 0;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** getLevel: the level of {@code dimension}, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** createCommandSourceStack: the console, at permission level 4. */
    public CommandSourceStack m_129893_() {
        return new CommandSourceStack(null, this, 4);
    }

    /**
     * Stand-in only: starts the server as Forge does, with the server configs of
     * {@code gameDir/serverconfig} loaded and the commands registered.
     */
    public void startServer(Path gameDir) {
        ServerLifecycleHooks.setCurrentServer(this);
        ConfigTracker.loadConfigs(ModConfig.Type.SERVER, gameDir.resolve("serverconfig"));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));
    }

    /** Stand-in only: one whole server tick, with Forge's tick events and the packets received. */
    public void tickFully() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        NetworkRegistry.runServerQueue();
        m_5705_(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Stand-in only: a paused single-player server's pass: packets and queued tasks are handled, no tick runs. */
    public void tickPaused() {
        NetworkRegistry.runServerQueue();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Stand-in only: stops the server, its players logged out first. */
    public void stopServer() {
        for (ServerPlayer player : java.util.List.copyOf(playerList.m_11314_())) leavePlayer(player);
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        ConfigTracker.unloadConfigs(ModConfig.Type.SERVER);
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** Stand-in only: a player joins over {@code connection}. */
    public ServerPlayer joinPlayer(GameProfile profile, Connection connection) {
        ServerPlayer player = new ServerPlayer(this, m_129783_(), profile);
        playerList.m_11261_(connection, player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Stand-in only: a player leaves. */
    public void leavePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.m_11286_(player);
    }

    /** Stand-in only: makes a player an op (level 4) or not, as the op and deop commands do. */
    public void setOp(GameProfile profile, boolean op) {
        if (op) playerList.m_5749_(profile);
        else playerList.m_5750_(profile);
        ServerPlayer player = playerList.m_11255_(profile.getName());
        if (player != null) MinecraftForge.EVENT_BUS.post(new PermissionsChangedEvent(player));
    }

    /** Stand-in only: a chat line from a player: a command when it starts with "/", else chat to all. */
    public void handleChat(ServerPlayer player, String line) {
        if (line.startsWith("/")) {
            commands.m_230957_(player.m_20203_(), line);
        } else {
            Component message = Component.m_237113_("<" + player.m_36316_().getName() + "> " + line);
            for (ServerPlayer p : playerList.m_11314_()) p.m_213846_(message);
        }
    }
}
