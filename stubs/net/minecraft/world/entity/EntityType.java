/*
 * Stand-in of Minecraft 1.20.1's EntityType, for running the mod here without the game.
 */
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;

/**
 * A kind of entity with its height. The player and the rideable kinds are registered in
 * {@link BuiltInRegistries#f_256780_} when this class loads, with the entity tags bound to them.
 */
public final class EntityType<T extends Entity> {
    /** PLAYER. */
    public static final EntityType<Player> f_20532_ = register("player", 1.8f);

    static {
        String[] names = {"pig", "horse", "donkey", "mule", "skeleton_horse", "zombie_horse", "camel", "llama",
                "trader_llama", "strider", "boat", "chest_boat", "minecart"};
        float[] heights = {0.9f, 1.6f, 1.5f, 1.6f, 1.6f, 1.6f, 2.375f, 1.87f, 1.87f, 1.7f, 0.5625f, 0.5625f, 0.7f};
        for (int i = 0; i < names.length; i++) register(names[i], heights[i]);
        // Bound as the game's data pack binds it (only the kinds registered here).
        TagKey<EntityType<?>> dismounts = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("dismounts_underwater"));
        for (String name : new String[] {"camel", "donkey", "horse", "llama", "mule", "pig", "strider", "trader_llama", "zombie_horse"}) {
            BuiltInRegistries.f_256780_.bindTag(dismounts, BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(name)));
        }
    }

    private final float height;
    private final Holder.Reference<EntityType<?>> holder;

    private EntityType(float height) {
        this.height = height;
        this.holder = new Holder.Reference<>(BuiltInRegistries.f_256780_, this);
    }

    private static <T extends Entity> EntityType<T> register(String name, float height) {
        return Registry.m_122965_(BuiltInRegistries.f_256780_, new ResourceLocation(name), new EntityType<T>(height));
    }

    /** builtInRegistryHolder: this type's registry entry, with its tags. */
    public Holder.Reference<EntityType<?>> m_204041_() {
        return holder;
    }

    /** The height of entities of this kind, in blocks. */
    float height() {
        return height;
    }

    /** The type's description id, as the game prints it, e.g. entity.minecraft.horse. */
    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }
}
