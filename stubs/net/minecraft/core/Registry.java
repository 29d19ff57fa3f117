/*
 * Stand-in of Minecraft 1.20.1's Registry (a mapped, optionally defaulted registry), for running
 * the mod here without the game.
 */
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Entries by id in registration order, the id of each entry, and the tags bound to entries.
 * A defaulted registry (items: air) answers unknown ids and values with its default entry.
 */
public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    private final ResourceLocation defaultKey;

    /** A registry; {@code defaultKey} names its default entry, or is null for none. */
    public Registry(ResourceLocation defaultKey) {
        this.defaultKey = defaultKey;
    }

    /** register: adds {@code value} under {@code id} and returns it; an id is taken once. */
    public static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        synchronized (registry) {
            if (registry.byKey.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
            registry.byKey.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /** getKey: the id of {@code value} (the default id when unknown, or null without a default). */
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    /** get: the entry with this id (the default entry when unknown, or null without a default). */
    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byKey.get(id);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    /** containsKey: whether an entry has this id. */
    public boolean m_7804_(ResourceLocation id) {
        return byKey.containsKey(id);
    }

    /** keySet: every id, in registration order. */
    public Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(byKey.keySet());
    }

    /** The entries in registration order. */
    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byKey.values()).iterator();
    }

    /** getTagNames: every tag bound to some entry. */
    public Stream<TagKey<T>> m_203612_() {
        return tags.keySet().stream();
    }

    /** Binds {@code tag} to these entries (the game loads tags from data packs; here they are bound in code). */
    @SafeVarargs
    public final void bindTag(TagKey<T> tag, T... values) {
        Set<T> members = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        Collections.addAll(members, values);
    }

    /** The tags {@code value} is bound to, for its holder. */
    Stream<TagKey<T>> tagsOf(T value) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey);
    }
}
