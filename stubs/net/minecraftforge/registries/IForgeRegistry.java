/*
 * Stand-in of Minecraft Forge's IForgeRegistry, for running the mod here without the game.
 */
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

/** A registry as Forge presents it: entries by id, ids of entries, tags. */
public interface IForgeRegistry<V> extends Iterable<V> {
    /** The id of an entry (the default id for an unknown one in a defaulted registry). */
    ResourceLocation getKey(V value);

    /** The entry with that id (the default entry for an unknown id in a defaulted registry). */
    V getValue(ResourceLocation key);

    /** Whether an entry has that id. */
    boolean containsKey(ResourceLocation key);

    /** Every id, in registration order. */
    Set<ResourceLocation> getKeys();

    /** The registry's tags. */
    ITagManager<V> tags();
}
