/*
 * Stand-in of Minecraft 1.20.1's Inventory (a player's), for running the mod here without the
 * game.
 */
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A player's slots: 36 main slots (0-8 the hotbar), 4 armor slots (boots first) and the offhand.
 * As one container, indices 0-35 are the main slots, 36-39 the armor and 40 the offhand.
 */
public class Inventory {
    /** items: the 36 main slots. */
    public final List<ItemStack> f_35974_ = slots(36);
    /** armor: feet, legs, chest, head. */
    public final List<ItemStack> f_35975_ = slots(4);
    /** offhand: one slot. */
    public final List<ItemStack> f_35976_ = slots(1);
    /** selected: the hotbar slot in the main hand, 0-8. */
    public int f_35977_;
    /** player: whose inventory this is. */
    public final Player f_35978_;

    /** The empty inventory of {@code player}. */
    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> slots(int size) {
        ItemStack[] slots = new ItemStack[size];
        Arrays.fill(slots, ItemStack.f_41583_);
        return Arrays.asList(slots);
    }

    /** getItem: the stack at a container index (main, then armor, then offhand); empty when out of range. */
    public ItemStack m_8020_(int index) {
        List<ItemStack> list = compartment(index);
        return list == null ? ItemStack.f_41583_ : list.get(offset(index));
    }

    /** setItem: puts {@code stack} at a container index (main, then armor, then offhand). */
    public void m_6836_(int index, ItemStack stack) {
        List<ItemStack> list = compartment(index);
        if (list != null) list.set(offset(index), stack == null ? ItemStack.f_41583_ : stack);
    }

    /** getContainerSize: 41. */
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    /** getFreeSlot: the first empty main slot, or -1. */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** placeItemBackInInventory: puts the stack in the first empty main slot; with none free it is dropped (gone, as there is no world to drop it in). */
    public void m_150079_(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        int free = m_36062_();
        if (free >= 0) f_35974_.set(free, stack);
    }

    /** The selected hotbar stack (empty if the selection is outside the hotbar). */
    ItemStack selected() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    private List<ItemStack> compartment(int index) {
        if (index < 0) return null;
        if (index < 36) return f_35974_;
        if (index < 40) return f_35975_;
        return index == 40 ? f_35976_ : null;
    }

    private static int offset(int index) {
        return index < 36 ? index : index < 40 ? index - 36 : 0;
    }
}
