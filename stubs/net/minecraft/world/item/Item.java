/*
 * Stand-in of Minecraft 1.20.1's Item (armor items included), for running the mod here without
 * the game.
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * A kind of item. Its id comes from the item registry; armor (and the elytra) knows the body slot
 * it is worn in, and damageable items their durability.
 */
public class Item {
    /** Durability; 0 for items that cannot be damaged. */
    final int maxDamage;
    /** The armor slot this item is worn in, or null when it is not worn. */
    final EquipmentSlot equipmentSlot;

    /** An item with this durability (0: none), worn in {@code equipmentSlot} (null: not worn). */
    public Item(int maxDamage, EquipmentSlot equipmentSlot) {
        this.maxDamage = maxDamage;
        this.equipmentSlot = equipmentSlot;
    }

    /** getDescription: the item's name, e.g. "Diamond Chestplate" for minecraft:diamond_chestplate. */
    public Component m_41466_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return Component.m_237113_(id == null ? "Unknown item" : titleCase(id.m_135815_()));
    }

    /**
     * The capability {@code cap} of a stack of this item (stands in for Forge's initCapabilities
     * hook): none for plain items; an item of another mod (a backpack) overrides it.
     */
    public <T> LazyOptional<T> getCapability(ItemStack stack, Capability<T> cap) {
        return LazyOptional.empty();
    }

    /** "diamond_chestplate" becomes "Diamond Chestplate". */
    static String titleCase(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.substring(path.lastIndexOf('/') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** The registry path, as the game prints an item. */
    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "unregistered_item" : id.m_135815_();
    }
}
