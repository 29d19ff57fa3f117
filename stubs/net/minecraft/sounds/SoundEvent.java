/*
 * Stand-in of Minecraft 1.20.1's SoundEvent, for running the mod here without the game.
 */
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound; playing one is inert here. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** createVariableRangeEvent: the sound with this id. */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    /** The sound's id. */
    @Override
    public String toString() {
        return location.toString();
    }
}
