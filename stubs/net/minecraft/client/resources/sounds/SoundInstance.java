/*
 * Stand-in of Minecraft 1.20.1's SoundInstance (a sound to play), for running the mod here without
 * the game. Sounds are inert here.
 */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
