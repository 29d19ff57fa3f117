/*
 * Captures one armor item as an immutable value: its registry id, its enchantments keyed by
 * registry id, and an optional custom name. of() snapshots a live stack, while write() and read()
 * carry the same fields over a network buffer in one fixed order. Every path ends in the canonical
 * constructor, which normalizes the map and blank names. matches() compares only item and
 * enchantments, so a renamed copy still counts as the same piece, while record equality also
 * compares names.
 */
package dev.keyflow.armor;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One armor piece: which item, the enchantments it carries, and its
 * custom name if it was renamed.
 */
public record ArmorPiece(
        /** registry id of the item, e.g. minecraft:diamond_chestplate */
        String item,
        /** "namespace:enchantment" → level, sorted so sets compare */
        SortedMap<String, Integer> enchantments,
        /** custom item name, or null when the item isn't renamed */
        String name
) {
    /**
     * Wire limits: ids and enchantment keys are capped at MAX_ID characters, names at MAX_NAME,
     * and read() rejects more than MAX_ENCHANTMENTS entries.
     */
    static final int MAX_ID = 256;
    static final int MAX_NAME = 64;
    static final int MAX_ENCHANTMENTS = 64;

    public ArmorPiece(String item, SortedMap<String, Integer> enchantments, String name) {
        if (item == null || item.isBlank()) throw new IllegalArgumentException("item");
        // Copying into a fresh TreeMap keeps later changes to the caller's map away from this
        // record, and it treats null as empty. The sorted order makes equality independent of
        // insertion order.
        enchantments = Collections.unmodifiableSortedMap(
                new TreeMap<>(enchantments == null ? Map.of() : enchantments));
        // A blank name becomes null, so write() sends a false flag and no name string.
        if (name != null && name.isBlank()) name = null;
        this.item = item;
        this.enchantments = enchantments;
        this.name = name;
    }

    public ArmorPiece(String item, Map<String, Integer> enchantments) {
        this(item, enchantments == null ? new TreeMap<>() : new TreeMap<>(enchantments), null);
    }

    /** Same item with the same enchantments (renames don't matter). */
    public boolean matches(ArmorPiece other) {
        return other != null
                && item.equals(other.item)
                && enchantments.equals(other.enchantments);
    }

    /* ---- building from real item stacks ---- */

    /** Snapshot of a real stack; null for an empty stack. */
    public static ArmorPiece of(ItemStack stack) {
        // An empty stack, or an item the registry can't name, yields null, which callers treat as
        // nothing worn.
        if (stack == null || stack.m_41619_()) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return null;
        TreeMap<String, Integer> ench = new TreeMap<>();
        for (Map.Entry<Enchantment, Integer> e : EnchantmentHelper.m_44831_(stack).entrySet()) {
            ResourceLocation eid = ForgeRegistries.ENCHANTMENTS.getKey(e.getKey());
            // Enchantments without a registry id are dropped from the snapshot.
            if (eid != null) ench.put(eid.toString(), e.getValue());
        }
        String name = stack.m_41788_() ? stack.m_41786_().getString() : null;
        // Truncating here keeps write() within MAX_NAME: a 70-character name keeps its first 64
        // characters.
        if (name != null && name.length() > MAX_NAME) name = name.substring(0, MAX_NAME);
        return new ArmorPiece(id.toString(), ench, name);
    }

    /* ---- wire ---- */

    public void write(FriendlyByteBuf buf) {
        // The field order here must mirror read(): item, count, key/level pairs, name flag, name.
        buf.m_130072_(item, MAX_ID);
        buf.m_130130_(enchantments.size());
        for (var e : enchantments.entrySet()) {
            buf.m_130072_(e.getKey(), MAX_ID);
            buf.m_130130_(e.getValue());
        }
        buf.writeBoolean(name != null);
        if (name != null) buf.m_130072_(name, MAX_NAME);
    }

    public static ArmorPiece read(FriendlyByteBuf buf) {
        String item = buf.m_130136_(MAX_ID);
        int n = buf.m_130242_();
        // The count is checked before the loop, so a negative or oversized count is rejected
        // without allocating or reading entries.
        if (n < 0 || n > MAX_ENCHANTMENTS) {
            throw new IllegalArgumentException("too many enchantments: " + n);
        }
        TreeMap<String, Integer> ench = new TreeMap<>();
        for (int i = 0; i < n; i++) {
            // If a key is repeated on the wire, the later level overwrites the earlier one.
            ench.put(buf.m_130136_(MAX_ID), buf.m_130242_());
        }
        String name = buf.readBoolean() ? buf.m_130136_(MAX_NAME) : null;
        return new ArmorPiece(item, ench, name);
    }
}
