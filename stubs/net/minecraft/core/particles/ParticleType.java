/*
 * Stand-in of Minecraft 1.20.1's ParticleType, for running the mod here without the game.
 */
package net.minecraft.core.particles;

/** A kind of particle, known by its id. */
public class ParticleType<T extends ParticleOptions> {
    private final String id;

    /** The particle type with this id. */
    public ParticleType(String id) {
        this.id = id;
    }

    /** The id. */
    @Override
    public String toString() {
        return id;
    }
}
