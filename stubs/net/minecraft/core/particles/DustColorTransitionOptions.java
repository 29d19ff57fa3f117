/*
 * Stand-in of Minecraft 1.20.1's DustColorTransitionOptions, for running the mod here without the
 * game.
 */
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** Dust that fades from one colour to another. Inert here. */
public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f from;
    private final Vector3f to;
    private final float scale;

    /** Dust fading from {@code from} to {@code to}, of this size. */
    public DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) {
        this.from = from;
        this.to = to;
        this.scale = scale;
    }

    /** Colours and size, for logs. */
    @Override
    public String toString() {
        return "minecraft:dust_color_transition " + from + " " + to + " " + scale;
    }
}
