/*
 * Stand-in of Minecraft Forge's ItemHandlerHelper, for running the mod here without the game.
 */
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

/** Helpers over {@link IItemHandler}. */
public class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Offers the stack to each slot in turn; returns what no slot took. */
    public static ItemStack insertItem(IItemHandler handler, ItemStack stack, boolean simulate) {
        if (handler == null || stack.m_41619_()) {
            return stack;
        }
        for (int i = 0; i < handler.getSlots(); i++) {
            stack = handler.insertItem(i, stack, simulate);
            if (stack.m_41619_()) {
                return ItemStack.f_41583_;
            }
        }
        return stack;
    }
}
