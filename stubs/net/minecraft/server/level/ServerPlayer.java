/*
 * Stand-in of Minecraft 1.20.1's ServerPlayer, for running the mod here without the game.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * A player as the server sees it: its server, its connection once joined, its game mode and
 * permissions, and the system messages sent to it (recorded in {@link #messages}).
 */
public class ServerPlayer extends Player {
    /** server. */
    public final MinecraftServer f_8924_;
    /** connection: set when the player joins (PlayerList.m_11261_), null before. */
    public ServerGamePacketListenerImpl f_8906_;
    /** The system messages sent to this player, oldest first, for the client to show. */
    public final List<Component> messages = new CopyOnWriteArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;

    /** The player of {@code profile} in {@code level} of {@code server}, in survival. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** serverLevel: the level the player is in. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** hasPermissions: whether the player's permission level is at least {@code level}. */
    public boolean m_20310_(int level) {
        return f_8924_.m_129944_(m_36316_()) >= level;
    }

    /** setGameMode: returns false when the player already had that mode. */
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    /** isSpectator: in spectator mode. */
    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** isCreative: in creative mode. */
    @Override
    public boolean m_7500_() {
        return gameMode == GameType.CREATIVE;
    }

    /** sendSystemMessage: recorded in {@link #messages}. */
    public void m_213846_(Component message) {
        messages.add(message);
    }

    /** createCommandSourceStack: a command source of this player at its permission level. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, f_8924_, f_8924_.m_129944_(m_36316_()));
    }
}
