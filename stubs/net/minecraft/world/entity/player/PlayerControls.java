/*
 * Part of the stand-in of Minecraft 1.20.1, for running the mod here without the game: what a
 * player's typed line does to a player's items, dimension, game mode and vehicle (the stand-in
 * for the game's inventory screens, portals, /gamemode and mounting). The client applies a line to
 * its own player and sends it to the server, which applies it to the server's copy.
 */
package net.minecraft.world.entity.player;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemHandlerHelper;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

/** Applies the item and world lines of the typed input to one player. */
public final class PlayerControls {
    /** The armor slots, head first. */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private PlayerControls() {
    }

    /** Whether {@code verb} is one of the lines this class applies. */
    public static boolean handles(String verb) {
        return switch (verb) {
            case "give", "wear", "hold", "offhand", "select", "clear", "dimension", "gamemode", "ride", "pack" -> true;
            default -> false;
        };
    }

    /**
     * Applies one line ({@code words[0]} is the verb) to {@code player}; {@code levels} gives the
     * level of a dimension on this side. Throws IllegalArgumentException for a bad line.
     */
    public static void apply(Player player, String[] words, java.util.function.Function<ResourceKey<Level>, Level> levels) {
        Inventory inv = player.m_150109_();
        switch (words[0]) {
            case "give" -> inv.m_150079_(new ItemStack(item(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 1));
            case "wear" -> {
                ItemStack stack = new ItemStack(item(words[1]));
                for (EquipmentSlot slot : ARMOR) {
                    if (stack.canEquip(slot, player)) {
                        player.m_8061_(slot, stack);
                        return;
                    }
                }
                throw new IllegalArgumentException(words[1] + " is not worn");
            }
            case "hold" -> inv.m_6836_(inv.f_35977_, words[1].equals("nothing") ? ItemStack.f_41583_ : new ItemStack(item(words[1])));
            case "offhand" -> inv.f_35976_.set(0, words[1].equals("nothing") ? ItemStack.f_41583_ : new ItemStack(item(words[1])));
            case "select" -> inv.f_35977_ = Integer.parseInt(words[1]) - 1;
            case "clear" -> {
                for (int i = 0; i < inv.m_6643_(); i++) inv.m_6836_(i, ItemStack.f_41583_);
            }
            case "dimension" -> {
                Level level = levels.apply(ResourceKey.m_135785_(Registries.f_256858_, id(words[1])));
                if (level == null) throw new IllegalArgumentException("no dimension " + words[1]);
                player.setLevel(level);
            }
            case "gamemode" -> {
                GameType mode = GameType.valueOf(words[1].toUpperCase(Locale.ROOT));
                // The client's game mode is kept by its MultiPlayerGameMode, set by the client.
                if (player instanceof ServerPlayer sp) sp.m_143403_(mode);
            }
            case "ride" -> {
                if (words[1].equals("off")) {
                    player.m_8127_();
                } else {
                    player.m_20329_(new Entity(BuiltInRegistries.f_256780_.m_7745_(id(words[1])), player.m_9236_()));
                }
            }
            case "pack" -> {
                // The stand-in for opening the backpack worn in the chest slot and putting an item in it.
                IStorageWrapper backpack = player.m_6844_(EquipmentSlot.CHEST)
                        .getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).resolve()
                        .orElseThrow(() -> new IllegalArgumentException("no backpack worn"));
                ItemHandlerHelper.insertItem(backpack.getInventoryHandler(), new ItemStack(item(words[1])), false);
            }
            default -> throw new IllegalArgumentException("unknown line " + words[0]);
        }
    }

    /** The item of an id such as "iron_helmet" or "minecraft:bow". */
    private static Item item(String id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(id(id));
        if (item == Items.f_41852_ && !id.endsWith("air")) throw new IllegalArgumentException("no item " + id);
        return item;
    }

    /** A resource location, in the minecraft namespace when none is given. */
    private static ResourceLocation id(String id) {
        return new ResourceLocation(id);
    }
}
