/*
 * Stand-in of the global property store (the launcher's blackboard) that Forge's mod launcher
 * gives Mixin, for running the mod here without the game: a plain map.
 */
package net.minecraftforge.fml.loading.mixin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Mixin's global properties kept in a map, registered in META-INF/services. */
public class MapPropertyService implements IGlobalPropertyService {

    /** A property key: its name. */
    private record Key(String name) implements IPropertyKey {
    }

    /** The property values by name. */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** The key for a property name. */
    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    /** The value of a property, or null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) values.get(((Key) key).name());
    }

    /** Sets a property; null removes it. */
    @Override
    public void setProperty(IPropertyKey key, Object value) {
        if (value == null) {
            values.remove(((Key) key).name());
        } else {
            values.put(((Key) key).name(), value);
        }
    }

    /** The value of a property, or the default when unset. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) values.getOrDefault(((Key) key).name(), defaultValue);
    }

    /** The value of a property as a string, or the default when unset. */
    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = values.get(((Key) key).name());
        return value != null ? value.toString() : defaultValue;
    }
}
