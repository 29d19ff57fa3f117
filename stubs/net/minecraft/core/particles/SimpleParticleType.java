/*
 * Stand-in of Minecraft 1.20.1's SimpleParticleType, for running the mod here without the game.
 */
package net.minecraft.core.particles;

/** A particle type with no settings, so it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    /** The particle type with this id. */
    public SimpleParticleType(String id) {
        super(id);
    }
}
