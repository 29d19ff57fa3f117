/*
 * Stand-in of Minecraft 1.20.1's ClientAdvancements (the advancements the server told this player
 * about), for running the mod here without the game. There are no advancements here.
 */
package net.minecraft.client.multiplayer;

public class ClientAdvancements {
}
