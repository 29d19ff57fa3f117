/*
 * Stand-in of Minecraft 1.20.1's SimpleSoundInstance, for running the mod here without the game.
 * Sounds are inert here: an instance only says which sound it is.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {

    /** The sound to play. */
    private final SoundEvent sound;

    private SimpleSoundInstance(SoundEvent sound) {
        this.sound = sound;
    }

    /** A user-interface sound (not placed in the world) at this pitch. */
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.m_203334_());
    }

    /** A user-interface sound (not placed in the world) at this pitch and volume. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound);
    }
}
