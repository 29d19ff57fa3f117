/*
 * Stand-in of Minecraft Forge's ForgeRegistries, for running the mod here without the game.
 */
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

/** Forge's views of the game registries the mod reads. */
public class ForgeRegistries {
    /** Items (defaulted to minecraft:air). */
    public static final IForgeRegistry<Item> ITEMS = new ForgeRegistry<>(BuiltInRegistries.f_257033_);
    /** Entity types. */
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new ForgeRegistry<>(BuiltInRegistries.f_256780_);
    /** Enchantments. */
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = new ForgeRegistry<>(BuiltInRegistries.f_256876_);

    private ForgeRegistries() {
    }
}
