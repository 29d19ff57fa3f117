/*
 * Stand-in of Minecraft 1.20.1's ClientLevel (the world as the client sees it), for running the
 * mod here without the game. It knows its dimension; particles and sounds are inert.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {

    /** The client's world of this dimension. */
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /** Adds a particle: inert. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z,
                        double xSpeed, double ySpeed, double zSpeed) {
    }

    /** Plays a sound heard only by this player: inert. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch, boolean distanceDelay) {
    }
}
