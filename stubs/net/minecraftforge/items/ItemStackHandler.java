/*
 * Stand-in of Minecraft Forge's ItemStackHandler, for running the mod here without the game.
 */
package net.minecraftforge.items;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A list of slots as an {@link IItemHandler}. Each slot holds one whole stack: a stack goes only
 * into an empty slot, and extracting takes the whole stack out.
 */
public class ItemStackHandler implements IItemHandler {
    private final List<ItemStack> stacks = new ArrayList<>();

    /** A handler with that many empty slots. */
    public ItemStackHandler(int size) {
        for (int i = 0; i < size; i++) {
            stacks.add(ItemStack.f_41583_);
        }
    }

    /** Puts a stack straight into a slot. */
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (!stacks.get(slot).m_41619_()) {
            return stack;
        }
        if (!simulate) {
            stacks.set(slot, stack);
        }
        return ItemStack.f_41583_;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack stack = stacks.get(slot);
        if (amount <= 0 || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        if (!simulate) {
            stacks.set(slot, ItemStack.f_41583_);
        }
        return stack;
    }
}
