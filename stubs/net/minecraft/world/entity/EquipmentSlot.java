/*
 * Stand-in of Minecraft 1.20.1's EquipmentSlot, for running the mod here without the game.
 */
package net.minecraft.world.entity;

/** The hand and armor slots of an entity. */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
