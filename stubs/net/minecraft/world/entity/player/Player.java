/*
 * Stand-in of Minecraft 1.20.1's Player, for running the mod here without the game.
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: an account, an inventory, and equipment read from the inventory (the main hand is
 * the selected hotbar slot, armor sits in the inventory's armor list). Its id is the account's.
 */
public abstract class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);

    /** The player of {@code profile} in {@code level}. */
    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level, profile.getId());
        this.profile = profile;
    }

    /** getInventory. */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getGameProfile. */
    public GameProfile m_36316_() {
        return profile;
    }

    /** getName: the player's name. */
    @Override
    public Component m_5446_() {
        return Component.m_237113_(profile.getName());
    }

    /** getItemBySlot: the stack in a hand or armor slot. */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.selected();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(armorIndex(slot));
        };
    }

    /** setItemSlot: puts a stack in a hand or armor slot. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> {
                if (inventory.f_35977_ >= 0 && inventory.f_35977_ < 9) inventory.f_35974_.set(inventory.f_35977_, value);
            }
            case OFFHAND -> inventory.f_35976_.set(0, value);
            default -> inventory.f_35975_.set(armorIndex(slot), value);
        }
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem. */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** isDeadOrDying: players here do not take damage, so never. */
    public boolean m_21224_() {
        return false;
    }

    /** isSpectator: false here; a server player answers from its game mode. */
    public boolean m_5833_() {
        return false;
    }

    /** isCreative: false here; a server player answers from its game mode. */
    public boolean m_7500_() {
        return false;
    }

    private static int armorIndex(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 0;
            case LEGS -> 1;
            case CHEST -> 2;
            default -> 3;
        };
    }
}
