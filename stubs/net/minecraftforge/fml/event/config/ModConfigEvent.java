/*
 * Stand-in of Minecraft Forge's ModConfigEvent, for running the mod here without the game.
 */
package net.minecraftforge.fml.event.config;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.config.ModConfig;

/** Posted on the owning mod's bus when one of its configs is read from its file. */
public class ModConfigEvent extends Event {
    private final ModConfig config;

    /** An event about that config. */
    public ModConfigEvent(ModConfig config) {
        this.config = config;
    }

    /** The config that was read. */
    public ModConfig getConfig() {
        return config;
    }

    /** The config was loaded for the first time (or again after an unload). */
    public static class Loading extends ModConfigEvent {
        /** A Loading event for that config. */
        public Loading(ModConfig config) {
            super(config);
        }
    }

    /** The config's file was read again while loaded. */
    public static class Reloading extends ModConfigEvent {
        /** A Reloading event for that config. */
        public Reloading(ModConfig config) {
            super(config);
        }
    }
}
