/*
 * Stand-in of Minecraft 1.20.1's Connection (one network connection to a peer), for running the
 * mod here without the game.
 */
package net.minecraft.network;

/**
 * One connection between a client and a server. It carries nothing itself here: the network
 * stand-in knows each connection's peer and what the peer's mods registered.
 */
public class Connection {
}
