/*
 * Stand-in of the optional backpack mod's PlayerInventoryProvider, for running OmniKey here
 * without that mod.
 */
package net.p3pp3rf1y.sophisticatedbackpacks.util;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;

/** Finds the backpacks a player carries: in the main inventory, the offhand and the armor slots. */
public class PlayerInventoryProvider {
    private static final PlayerInventoryProvider INSTANCE = new PlayerInventoryProvider();

    /** Told about each backpack found. */
    public interface BackpackInventorySlotConsumer {
        /** One backpack and the name of the inventory it is in ("main", "offhand", "armor"); true stops the search. */
        boolean accept(ItemStack backpack, String inventoryName);
    }

    private PlayerInventoryProvider() {}

    /** The provider. */
    public static PlayerInventoryProvider get() {
        return INSTANCE;
    }

    /** Calls {@code consumer} for every backpack the player carries, until it answers true. */
    public void runOnBackpacks(Player player, BackpackInventorySlotConsumer consumer) {
        Inventory inventory = player.m_150109_();
        if (visit(inventory.f_35974_, "main", consumer)) return;
        if (visit(inventory.f_35976_, "offhand", consumer)) return;
        visit(inventory.f_35975_, "armor", consumer);
    }

    /** Visits the backpacks in one list of slots; true when the consumer asked to stop. */
    private static boolean visit(List<ItemStack> slots, String name, BackpackInventorySlotConsumer consumer) {
        for (ItemStack stack : slots) {
            if (stack.m_41720_() instanceof BackpackItem && consumer.accept(stack, name)) return true;
        }
        return false;
    }
}
