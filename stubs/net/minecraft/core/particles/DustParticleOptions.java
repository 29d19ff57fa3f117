/*
 * Stand-in of Minecraft 1.20.1's DustParticleOptions, for running the mod here without the game.
 */
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Coloured dust of a size. Inert here. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    /** Dust of this colour (0-1 per channel) and size. */
    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    /** Colour and size, for logs. */
    @Override
    public String toString() {
        return "minecraft:dust " + color + " " + scale;
    }
}
