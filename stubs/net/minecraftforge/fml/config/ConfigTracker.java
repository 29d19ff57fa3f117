/*
 * Stand-in of Minecraft Forge's ConfigTracker, for running the mod here without the game.
 */
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Keeps every registered config, loads them from their files and posts the config events on the
 * owning mod's bus.
 */
public class ConfigTracker {
    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    /** Records a registered config. */
    public static void trackConfig(ModConfig config) {
        CONFIGS.add(config);
    }

    /** The registered configs of that kind. */
    public static List<ModConfig> configs(ModConfig.Type type) {
        return CONFIGS.stream().filter(c -> c.getType() == type).toList();
    }

    /**
     * Loads every config of that kind from {@code folder/<file name>} (writing the file with the
     * defaults when missing or corrected), then posts {@link ModConfigEvent.Loading} on each
     * owning mod's bus.
     */
    public static void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : configs(type)) {
            try {
                config.getSpec().load(folder.resolve(config.getFileName()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not load config " + config.getFileName(), e);
            }
            FMLJavaModLoadingContext.modBus(config.getModId()).post(new ModConfigEvent.Loading(config));
        }
    }

    /**
     * Reads every loaded config of that kind again from its file, then posts
     * {@link ModConfigEvent.Reloading} on each owning mod's bus.
     */
    public static void reloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs(type)) {
            Path file = config.getSpec().getFile();
            if (file == null) {
                continue;
            }
            try {
                config.getSpec().load(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not reload config " + config.getFileName(), e);
            }
            FMLJavaModLoadingContext.modBus(config.getModId()).post(new ModConfigEvent.Reloading(config));
        }
    }

    /** Forgets the values of every config of that kind (reading them throws again). */
    public static void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs(type)) {
            config.getSpec().unload();
        }
    }
}
