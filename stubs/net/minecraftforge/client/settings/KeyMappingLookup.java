/*
 * Stand-in of Minecraft Forge's KeyMappingLookup, for running the mod here without the game.
 * It files key mappings by their key, so a key press reaches every mapping on that key.
 */
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;

public class KeyMappingLookup {

    /** Mappings by key, in the order they were put. */
    private final Map<InputConstants.Key, List<KeyMapping>> map = new HashMap<>();

    /** Every mapping on this key (a new list; empty when none). */
    public List<KeyMapping> getAll(InputConstants.Key keyCode) {
        List<KeyMapping> list = map.get(keyCode);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** Files the mapping under this key. */
    public void put(InputConstants.Key keyCode, KeyMapping keyMapping) {
        List<KeyMapping> list = map.computeIfAbsent(keyCode, k -> new ArrayList<>());
        if (!list.contains(keyMapping)) {
            list.add(keyMapping);
        }
    }

    /** Takes the mapping out from under every key. */
    public void remove(KeyMapping keyMapping) {
        map.values().forEach(list -> list.remove(keyMapping));
    }

    /** Empties the lookup. */
    public void clear() {
        map.clear();
    }
}
