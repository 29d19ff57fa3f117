/*
 * Stand-in of Minecraft Forge's RegisterKeyMappingsEvent, for running the mod here without the game.
 */
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus so mods add their key mappings to the game's options. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    /** Adds a key mapping to the game's controls. */
    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    /** The mappings registered so far, in order (for the loader to add to the options). */
    public List<KeyMapping> getKeyMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
