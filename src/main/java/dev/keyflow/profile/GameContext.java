/*
 * Captures a snapshot of client state as plain strings and tag sets: the two held item stacks, the
 * optional entity from m_20202_, the dimension, the game mode and the open screen's class. capture
 * reads everything once from the given Minecraft. The two private helpers turn a stack into a
 * registry id and a set of tag names prefixed with "#". An empty stack becomes EMPTY_HAND with no
 * tags.
 */
package dev.keyflow.profile;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.registries.ForgeRegistries;

public record GameContext(
        String mainItem,
        String mainItemName,
        Set<String> mainItemTags,
        String offItem,
        String offItemName,
        Set<String> offItemTags,
        String vehicle,
        String vehicleName,
        Set<String> vehicleTags,
        String dimension,
        String gamemode,
        String screenSimpleName,
        String screenClassName) {

    public static final String EMPTY_HAND = "minecraft:air";

    public static GameContext capture(Minecraft mc) {
        // Returns null instead of a partial context when the client or either field is missing, so
        // callers must check for null.
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return null;
        ItemStack main = mc.f_91074_.m_21205_();
        ItemStack off = mc.f_91074_.m_21206_();
        Entity v = mc.f_91074_.m_20202_();
        String vehicleId = null;
        String vehicleName = null;
        // Keeps its defaults unless an entity is returned: with none, the record holds a null
        // vehicle id and name and an empty tag set.
        Set<String> vehicleTags = Set.of();
        if (v != null) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(v.m_6095_());
            // Falls back to the entity type's own toString when the registry has no key for it.
            vehicleId = key != null ? key.toString() : v.m_6095_().toString();
            vehicleName = v.m_5446_().getString();
            vehicleTags = v.m_6095_().m_204041_().m_203616_()
                    .map(t -> "#" + t.f_203868_()).collect(Collectors.toUnmodifiableSet());
        }
        // Game mode becomes an empty string when f_91072_ is absent, while the screen names below
        // are null when no screen is open.
        GameType mode = mc.f_91072_ != null ? mc.f_91072_.m_105295_() : null;
        Screen screen = mc.f_91080_;
        return new GameContext(
                itemId(main), main.m_41619_() ? "empty hand" : main.m_41786_().getString(), itemTags(main),
                itemId(off), off.m_41619_() ? "empty hand" : off.m_41786_().getString(), itemTags(off),
                vehicleId, vehicleName, vehicleTags,
                mc.f_91073_.m_46472_().m_135782_().toString(),
                mode != null ? mode.m_46405_().toLowerCase(Locale.ROOT) : "",
                screen != null ? screen.getClass().getSimpleName() : null,
                screen != null ? screen.getClass().getName() : null);
    }

    private static String itemId(ItemStack stack) {
        if (stack.m_41619_()) return EMPTY_HAND;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // An item with no registry key is reported the same as an empty hand.
        return key != null ? key.toString() : EMPTY_HAND;
    }

    private static Set<String> itemTags(ItemStack stack) {
        if (stack.m_41619_()) return Set.of();
        return stack.m_204131_().map(t -> "#" + t.f_203868_()).collect(Collectors.toUnmodifiableSet());
    }
}
