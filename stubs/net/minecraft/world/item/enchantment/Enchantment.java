/*
 * Stand-in of Minecraft 1.20.1's Enchantment, for running the mod here without the game.
 */
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An enchantment with its highest level. The armor enchantments (and a few others) are registered
 * in {@link BuiltInRegistries#f_256876_} when this class loads.
 */
public class Enchantment {
    private static final String[] ROMAN = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    static {
        String[] names = {"protection", "fire_protection", "feather_falling", "blast_protection",
                "projectile_protection", "respiration", "aqua_affinity", "thorns", "depth_strider",
                "frost_walker", "binding_curse", "soul_speed", "swift_sneak", "sharpness", "efficiency",
                "unbreaking", "mending", "vanishing_curse"};
        int[] maxLevels = {4, 4, 4, 4, 4, 3, 1, 3, 3, 2, 1, 3, 3, 5, 5, 3, 1, 1};
        for (int i = 0; i < names.length; i++) {
            Registry.m_122965_(BuiltInRegistries.f_256876_, new ResourceLocation(names[i]), new Enchantment(maxLevels[i]));
        }
    }

    private final int maxLevel;

    /** An enchantment whose levels go up to {@code maxLevel}. */
    public Enchantment(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    /** getFullname: the name with the level in roman numerals, e.g. "Protection IV" (no numeral for a one-level enchantment). */
    public Component m_44700_(int level) {
        ResourceLocation id = BuiltInRegistries.f_256876_.m_7981_(this);
        StringBuilder name = new StringBuilder(id == null ? "Unknown enchantment" : words(id.m_135815_()));
        if (level != 1 || maxLevel != 1) {
            name.append(' ').append(level >= 1 && level <= ROMAN.length ? ROMAN[level - 1] : String.valueOf(level));
        }
        return Component.m_237113_(name.toString());
    }

    private static String words(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
