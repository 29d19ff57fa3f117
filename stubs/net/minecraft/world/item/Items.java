/*
 * Stand-in of Minecraft 1.20.1's Items, for running the mod here without the game.
 */
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * The items the mod names, registered in {@link BuiltInRegistries#f_257033_} under their ids,
 * plus the armor sets, tools and a few common items a player here can hold (registered without a
 * field). The item tags the mod's rules offer are bound to them.
 */
public final class Items {
    /** minecraft:air, the empty item. */
    public static final Item f_41852_ = register("air", 0, null);
    /** minecraft:ice. */
    public static final Item f_41980_ = register("ice", 0, null);
    /** minecraft:barrier. */
    public static final Item f_42127_ = register("barrier", 0, null);
    /** minecraft:diamond_sword. */
    public static final Item f_42388_ = register("diamond_sword", 1561, null);
    /** minecraft:diamond_pickaxe. */
    public static final Item f_42390_ = register("diamond_pickaxe", 1561, null);
    /** minecraft:diamond_axe. */
    public static final Item f_42391_ = register("diamond_axe", 1561, null);
    /** minecraft:netherite_sword. */
    public static final Item f_42393_ = register("netherite_sword", 2031, null);
    /** minecraft:netherite_pickaxe. */
    public static final Item f_42395_ = register("netherite_pickaxe", 2031, null);
    /** minecraft:bow. */
    public static final Item f_42411_ = register("bow", 384, null);
    /** minecraft:golden_apple. */
    public static final Item f_42436_ = register("golden_apple", 0, null);
    /** minecraft:saddle. */
    public static final Item f_42450_ = register("saddle", 0, null);
    /** minecraft:redstone. */
    public static final Item f_42451_ = register("redstone", 0, null);
    /** minecraft:compass. */
    public static final Item f_42522_ = register("compass", 0, null);
    /** minecraft:clock. */
    public static final Item f_42524_ = register("clock", 0, null);
    /** minecraft:ender_eye. */
    public static final Item f_42545_ = register("ender_eye", 0, null);
    /** minecraft:ender_pearl. */
    public static final Item f_42584_ = register("ender_pearl", 0, null);
    /** minecraft:potion. */
    public static final Item f_42589_ = register("potion", 0, null);
    /** minecraft:experience_bottle. */
    public static final Item f_42612_ = register("experience_bottle", 0, null);
    /** minecraft:firework_rocket. */
    public static final Item f_42686_ = register("firework_rocket", 0, null);
    /** minecraft:enchanted_book. */
    public static final Item f_42690_ = register("enchanted_book", 0, null);
    /** minecraft:trident. */
    public static final Item f_42713_ = register("trident", 250, null);
    /** minecraft:crossbow. */
    public static final Item f_42717_ = register("crossbow", 465, null);
    /** minecraft:shield. */
    public static final Item f_42740_ = register("shield", 336, null);
    /** minecraft:elytra, worn in the chest slot. */
    public static final Item f_42741_ = register("elytra", 432, EquipmentSlot.CHEST);
    /** minecraft:totem_of_undying. */
    public static final Item f_42747_ = register("totem_of_undying", 0, null);

    static {
        // Armor sets: helmet, chestplate, leggings, boots with their durability.
        armor("leather", 55, 80, 75, 65);
        armor("chainmail", 165, 240, 225, 195);
        armor("iron", 165, 240, 225, 195);
        armor("golden", 77, 112, 105, 91);
        armor("diamond", 363, 528, 495, 429);
        armor("netherite", 407, 592, 555, 481);
        register("turtle_helmet", 275, EquipmentSlot.HEAD);
        // Tools not named above, by material and durability.
        String[] tools = {"sword", "shovel", "pickaxe", "axe", "hoe"};
        String[] materials = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
        int[] durability = {59, 131, 250, 32, 1561, 2031};
        for (int m = 0; m < materials.length; m++) {
            for (String tool : tools) {
                ResourceLocation id = new ResourceLocation(materials[m] + "_" + tool);
                if (!BuiltInRegistries.f_257033_.m_7804_(id)) register(id.m_135815_(), durability[m], null);
            }
        }
        // Only this short list of common items is registered beyond the named fields, armor sets
        // and tools. Any other item id, such as most blocks and foods, is absent from the registry
        // in this stub, unlike the game, whose Items registers every item.
        for (String name : new String[] {"fishing_rod", "arrow", "stone", "dirt", "oak_planks", "torch", "bread",
                "cooked_beef", "paper", "bucket", "water_bucket", "carrot_on_a_stick"}) {
            register(name, name.equals("fishing_rod") ? 64 : name.equals("carrot_on_a_stick") ? 25 : 0, null);
        }

        // Tags the mod's rules offer, bound as the game's and Forge's data packs bind them.
        for (String tool : tools) {
            // In this stub the item tags are bound when the Items class loads. In the game, Items
            // binds no tags, and item tags are filled only when data packs load.
            Item[] members = new Item[materials.length];
            for (int m = 0; m < materials.length; m++) members[m] = get(materials[m] + "_" + tool);
            tag("minecraft:" + tool + "s", members);
            tag("forge:tools/" + tool + "s", members);
            tag("forge:tools", members);
        }
        tag("forge:tools/bows", f_42411_);
        tag("forge:tools/crossbows", f_42717_);
        tag("forge:tools/shields", f_42740_);
        tag("forge:tools/tridents", f_42713_);
        tag("forge:tools", f_42411_, f_42717_, f_42740_, f_42713_, get("fishing_rod"));
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        for (String material : new String[] {"leather", "chainmail", "iron", "golden", "diamond", "netherite"}) {
            for (String piece : pieces) {
                tag("forge:armors/" + (piece.endsWith("s") ? piece : piece + "s"), get(material + "_" + piece));
                tag("forge:armors", get(material + "_" + piece));
            }
        }
        tag("forge:armors/helmets", get("turtle_helmet"));
        tag("forge:armors", get("turtle_helmet"));
    }

    private Items() {}

    private static Item register(String name, int maxDamage, EquipmentSlot slot) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation(name), new Item(maxDamage, slot));
    }

    private static void armor(String material, int head, int chest, int legs, int feet) {
        register(material + "_helmet", head, EquipmentSlot.HEAD);
        register(material + "_chestplate", chest, EquipmentSlot.CHEST);
        register(material + "_leggings", legs, EquipmentSlot.LEGS);
        register(material + "_boots", feet, EquipmentSlot.FEET);
    }

    private static Item get(String name) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(name));
    }

    private static void tag(String name, Item... members) {
        BuiltInRegistries.f_257033_.bindTag(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(name)), members);
    }
}
