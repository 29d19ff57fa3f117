/*
 * Stand-in of Minecraft Forge's ForgeRegistry, for running the mod here without the game.
 */
package net.minecraftforge.registries;

import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITagManager;

/** A thin {@link IForgeRegistry} over one of the game's registries. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> registry;
    private final ITagManager<V> tags;

    /** A view of that game registry. */
    public ForgeRegistry(Registry<V> registry) {
        this.registry = registry;
        this.tags = new ITagManager<>() {
            @Override
            public Stream<TagKey<V>> getTagNames() {
                return registry.m_203612_();
            }

            @Override
            public boolean isKnownTagName(TagKey<V> name) {
                return registry.m_203612_().anyMatch(name::equals);
            }
        };
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public V getValue(ResourceLocation key) {
        return registry.m_7745_(key);
    }

    @Override
    public boolean containsKey(ResourceLocation key) {
        return registry.m_7804_(key);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    public Iterator<V> iterator() {
        return registry.iterator();
    }
}
