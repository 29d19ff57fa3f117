/*
 * Stand-in of Minecraft 1.20.1's ResourceKey, for running the mod here without the game.
 */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The id of an entry in a registry (e.g. a dimension), paired with the id of that registry.
 * Keys are interned as in the game, so equal keys are the same object.
 */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("minecraft", "root");

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create: the key of {@code location} in the registry that {@code registry} names. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) intern(registry.location, location);
    }

    /** createRegistryKey: the key naming a registry itself. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> m_135788_(ResourceLocation registryName) {
        return (ResourceKey<net.minecraft.core.Registry<T>>) intern(ROOT, registryName);
    }

    private static ResourceKey<?> intern(ResourceLocation registryName, ResourceLocation location) {
        return VALUES.computeIfAbsent(registryName + " / " + location, k -> new ResourceKey<>(registryName, location));
    }

    /** location: the entry's id. */
    public ResourceLocation m_135782_() {
        return location;
    }

    /** As the game prints it: ResourceKey[registry / location]. */
    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
