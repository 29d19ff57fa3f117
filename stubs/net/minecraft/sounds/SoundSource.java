/*
 * Stand-in of Minecraft 1.20.1's SoundSource (sound categories), for running the mod here without
 * the game.
 */
package net.minecraft.sounds;

/** The volume category a sound plays in. */
public enum SoundSource {
    PLAYERS
}
