/*
 * Stand-in of Minecraft 1.20.1's ParticleOptions, for running the mod here without the game.
 */
package net.minecraft.core.particles;

/** What to emit as a particle: a type and its settings. Inert here. */
public interface ParticleOptions {
}
