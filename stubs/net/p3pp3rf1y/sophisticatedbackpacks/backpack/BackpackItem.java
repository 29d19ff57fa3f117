/*
 * Stand-in of the optional backpack mod's backpack item, for running OmniKey here without that
 * mod.
 */
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/**
 * A backpack, worn in the chest slot. Each backpack stack has its own inventory, kept for that
 * stack object (a copy of the stack starts with an empty one) and exposed through
 * {@link CapabilityBackpackWrapper}.
 */
public class BackpackItem extends Item {
    /** Slots in a backpack's inventory. */
    public static final int SLOTS = 27;

    /** sophisticatedbackpacks:backpack, registered in the item registry when this class loads. */
    public static final BackpackItem BACKPACK = Registry.m_122965_(BuiltInRegistries.f_257033_,
            new ResourceLocation("sophisticatedbackpacks", "backpack"), new BackpackItem());

    /** The inventory of each backpack stack, by stack identity. */
    private static final Map<ItemStack, ItemStackHandler> INVENTORIES = Collections.synchronizedMap(new WeakHashMap<>());

    private BackpackItem() {
        super(0, EquipmentSlot.CHEST);
    }

    /** The stack's storage wrapper for the backpack capability; nothing for other capabilities. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(ItemStack stack, Capability<T> cap) {
        if (cap != CapabilityBackpackWrapper.getCapabilityInstance()) return LazyOptional.empty();
        ItemStackHandler inventory = INVENTORIES.computeIfAbsent(stack, s -> new ItemStackHandler(SLOTS));
        IStorageWrapper wrapper = () -> inventory;
        return LazyOptional.of(() -> (T) wrapper);
    }
}
