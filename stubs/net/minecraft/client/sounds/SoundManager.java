/*
 * Stand-in of Minecraft 1.20.1's SoundManager, for running the mod here without the game. Sounds
 * are inert here.
 */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {

    /** Plays the sound: inert. */
    public void m_120367_(SoundInstance sound) {
    }
}
