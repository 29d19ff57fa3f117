/*
 * Part of the stand-in of Minecraft 1.20.1's client, for running the mod here without the game:
 * the client's side of its connection to a server, in the same process (single player) or over a
 * loopback socket (a server on this machine).
 */
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

/** What the client sends to its server, and the server's side of a tick. */
public interface ServerLink {

    /** Joins the world: makes the client's level and player, and the server's player. */
    void join(Minecraft mc, String playerName) throws Exception;

    /** Sends a chat line ("/" starts a command). */
    void chat(String line);

    /** Sends a typed item or world line for the server's copy of the player. */
    void control(String line);

    /** Sends the hotbar slot the player selected. */
    void carriedItem(int slot);

    /** Runs what is due on the server side: its ticks, or what arrived from it. */
    void tick(Minecraft mc);

    /** Leaves the world. */
    void leave(Minecraft mc);
}
