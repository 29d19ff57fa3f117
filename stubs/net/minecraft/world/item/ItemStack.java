/*
 * Stand-in of Minecraft 1.20.1's ItemStack (with Forge's canEquip), for running the mod here
 * without the game.
 */
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** A number of one item, with its damage, custom name and enchantments. */
public final class ItemStack {
    /** EMPTY: the stack of nothing. */
    public static final ItemStack f_41583_ = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;
    private Component customName;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    /** One of {@code item}. */
    public ItemStack(Item item) {
        this(item, 1);
    }

    /** {@code count} of {@code item}. */
    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty: no item, air, or a count of zero or less. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: the item, air when empty. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** getCount: 0 when empty. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** copy: a separate stack with the same item, count, damage, name and enchantments. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.customName = customName;
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    /** getHoverName: the custom name, else the item's name. */
    public Component m_41786_() {
        return customName != null ? customName : m_41720_().m_41466_();
    }

    /** hasCustomHoverName: whether the stack was renamed. */
    public boolean m_41788_() {
        return customName != null;
    }

    /** isDamageableItem: whether the item has durability. */
    public boolean m_41763_() {
        return !m_41619_() && item.maxDamage > 0;
    }

    /** getMaxDamage: the item's durability. */
    public int m_41776_() {
        return m_41720_().maxDamage;
    }

    /** getDamageValue: how much of the durability is used up. */
    public int m_41773_() {
        return damage;
    }

    /** getTags: the item tags the item is bound to. */
    public Stream<TagKey<Item>> m_204131_() {
        return new Holder.Reference<>(BuiltInRegistries.f_257033_, m_41720_()).m_203616_();
    }

    /** Forge's canEquip: armor fits its own slot, anything else only the main hand. */
    public boolean canEquip(EquipmentSlot slot, Entity entity) {
        EquipmentSlot own = m_41720_().equipmentSlot;
        return slot == (own != null ? own : EquipmentSlot.MAINHAND);
    }

    /** Forge's getCapability: what the item exposes for this stack (nothing for an empty stack). */
    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return m_41619_() ? LazyOptional.empty() : item.getCapability(this, cap);
    }

    /** The stack's enchantments and levels, live (the game keeps them in the stack's NBT); read and written by EnchantmentHelper. */
    public Map<Enchantment, Integer> enchantments() {
        return enchantments;
    }

    /** As the game prints a stack: "count item". */
    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
