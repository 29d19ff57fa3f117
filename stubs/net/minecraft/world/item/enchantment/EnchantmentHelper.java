/*
 * Stand-in of Minecraft 1.20.1's EnchantmentHelper, for running the mod here without the game.
 */
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads and writes the enchantments on a stack. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /** getEnchantments: a copy of the stack's enchantments and their levels. */
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        return new LinkedHashMap<>(stack.enchantments());
    }

    /** setEnchantments: replaces the stack's enchantments; levels below 1 are left out. */
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        if (stack.m_41619_()) return;
        stack.enchantments().clear();
        enchantments.forEach((e, level) -> {
            if (e != null && level != null && level > 0) stack.enchantments().put(e, level);
        });
    }

    /** hasBindingCurse: whether the stack carries the Curse of Binding. */
    public static boolean m_44920_(ItemStack stack) {
        Enchantment binding = BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("binding_curse"));
        return binding != null && stack.enchantments().containsKey(binding);
    }
}
