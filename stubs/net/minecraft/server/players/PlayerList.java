/*
 * Stand-in of Minecraft 1.20.1's PlayerList, for running the mod here without the game.
 */
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The players on a server, in join order, and the ops with their permission levels. */
public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new ConcurrentHashMap<>();

    /** An empty player list. */
    public PlayerList() {
    }

    /** getPlayers: the players online, in join order. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer: the online player with this id, or null. */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) {
            if (p.m_20148_().equals(id)) return p;
        }
        return null;
    }

    /** getPlayerByName: the online player with this name (any case), or null. */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) {
            if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** placeNewPlayer: the player joins over {@code connection} (its f_8906_ is set). */
    public void m_11261_(Connection connection, ServerPlayer player) {
        player.f_8906_ = new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
    }

    /** remove: the player leaves. */
    public void m_11286_(ServerPlayer player) {
        players.remove(player);
    }

    /** op: makes {@code profile} an operator at level 4. */
    public void m_5749_(GameProfile profile) {
        ops.put(profile.getId(), 4);
    }

    /** deop: {@code profile} is no longer an operator. */
    public void m_5750_(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** isOp. */
    public boolean m_11303_(GameProfile profile) {
        return profile != null && ops.containsKey(profile.getId());
    }

    /** The op level of {@code profile} (the game keeps it in the ops list entry), 0 for a non-op. */
    public int opLevel(GameProfile profile) {
        return profile == null ? 0 : ops.getOrDefault(profile.getId(), 0);
    }
}
