/*
 * Stand-in of Minecraft Forge's NetworkDirection, for running the mod here without the game.
 */
package net.minecraftforge.network;

/** Which way a play packet travels. */
public enum NetworkDirection {
    /** From the server to a client. */
    PLAY_TO_CLIENT,
    /** From a client to the server. */
    PLAY_TO_SERVER
}
