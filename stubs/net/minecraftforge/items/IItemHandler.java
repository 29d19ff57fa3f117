/*
 * Stand-in of Minecraft Forge's IItemHandler, for running the mod here without the game.
 */
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory seen as numbered slots. */
public interface IItemHandler {
    /** The number of slots. */
    int getSlots();

    /** The stack in a slot (do not modify it). */
    ItemStack getStackInSlot(int slot);

    /** Puts a stack into a slot; returns what did not fit. With simulate nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to {@code amount} items out of a slot; returns them. With simulate nothing changes. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
