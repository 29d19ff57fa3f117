/*
 * Stand-in of Minecraft 1.20.1's ClientPacketListener (the client's connection to the server), for
 * running the mod here without the game. What the player sends is queued in order: packets as
 * they are, chat as its text and commands as "/" + command. The game loop takes them with
 * pollSent and delivers them to the server. The last chat and command sent are kept.
 */
package net.minecraft.client.multiplayer;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {

    /** Sent and not yet delivered, oldest first. */
    private final Queue<Object> outbox = new ConcurrentLinkedQueue<>();
    /** The dimensions the server has. */
    private final Set<ResourceKey<Level>> levels;
    private final ClientAdvancements advancements = new ClientAdvancements();
    private volatile String lastChat;
    private volatile String lastCommand;

    /** A connection to a server with these dimensions. */
    public ClientPacketListener(Set<ResourceKey<Level>> levels) {
        this.levels = Set.copyOf(levels);
    }

    /** Sends a packet to the server. */
    public void m_104955_(Object packet) {
        outbox.add(packet);
    }

    /** Sends a chat message. */
    public void m_246175_(String message) {
        lastChat = message;
        outbox.add(message);
    }

    /** Sends a command (without its "/"). */
    public void m_246623_(String command) {
        lastCommand = command;
        outbox.add("/" + command);
    }

    /** The advancements the server told this player about. */
    public ClientAdvancements m_105145_() {
        return advancements;
    }

    /** The dimensions the server has. */
    public Set<ResourceKey<Level>> m_105151_() {
        return levels;
    }

    /** Stand-in only: the oldest thing sent and not yet delivered, or null. */
    public Object pollSent() {
        return outbox.poll();
    }

    /** Stand-in only: the last chat message sent, or null. */
    public String lastChat() {
        return lastChat;
    }

    /** Stand-in only: the last command sent (without its "/"), or null. */
    public String lastCommand() {
        return lastCommand;
    }
}
