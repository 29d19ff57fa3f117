/*
 * Lists the four armor slots head to feet, each tied to a vanilla EquipmentSlot and a display
 * label. ArmorSet's wire format and SwapPlanner both iterate in this declaration order.
 */
package dev.keyflow.armor;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * The four armor slots, head to feet.
 */
public enum ArmorSlot {
    HEAD(EquipmentSlot.HEAD, "Head"),
    CHEST(EquipmentSlot.CHEST, "Chest"),
    LEGS(EquipmentSlot.LEGS, "Legs"),
    FEET(EquipmentSlot.FEET, "Feet");

    public final EquipmentSlot equipment;
    public final String label;

    ArmorSlot(EquipmentSlot equipment, String label) {
        this.equipment = equipment;
        this.label = label;
    }

    /** Height of this slot on the body, as a fraction (0 = bottom, 1 = top). */
    public double heightFraction() {
        // The fractions fall from top to bottom in declaration order. The switch is exhaustive, so
        // a new constant does not compile without its own case.
        return switch (this) {
            case HEAD -> 0.88;
            case CHEST -> 0.62;
            case LEGS -> 0.38;
            case FEET -> 0.10;
        };
    }
}
