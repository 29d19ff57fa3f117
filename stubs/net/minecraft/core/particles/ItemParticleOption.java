/*
 * Stand-in of Minecraft 1.20.1's ItemParticleOption, for running the mod here without the game.
 */
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** Particles showing an item. Inert here. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;

    /** Particles of {@code type} showing {@code stack}. */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) {
        this.type = type;
        this.stack = stack;
    }

    /** Type and item, for logs. */
    @Override
    public String toString() {
        return type + " " + stack;
    }
}
