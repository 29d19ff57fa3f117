/*
 * Stand-in of Minecraft Forge's ITagManager, for running the mod here without the game.
 */
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** The tags of one registry. */
public interface ITagManager<V> {
    /** Every tag bound in the registry. */
    Stream<TagKey<V>> getTagNames();

    /** Whether that tag is bound in the registry. */
    boolean isKnownTagName(TagKey<V> name);
}
