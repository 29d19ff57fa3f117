/*
 * Stand-in of Minecraft 1.20.1's BuiltInRegistries, for running the mod here without the game.
 */
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * The game's built-in registries. They are filled when this class loads: the classes that
 * register their entries (Items, EntityType, Enchantment) are initialised here, as the game's
 * bootstrap does.
 */
public final class BuiltInRegistries {
    /** ITEM, defaulted to minecraft:air. */
    public static final Registry<Item> f_257033_ = new Registry<>(new ResourceLocation("air"));
    /** ENTITY_TYPE, defaulted to minecraft:pig. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(new ResourceLocation("pig"));
    /** ENCHANTMENT. */
    public static final Registry<Enchantment> f_256876_ = new Registry<>(null);

    static {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            lookup.ensureInitialized(Items.class);
            lookup.ensureInitialized(EntityType.class);
            lookup.ensureInitialized(Enchantment.class);
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private BuiltInRegistries() {}
}
