/*
 * Stand-in of Minecraft Forge's ModConfig, for running the mod here without the game.
 */
package net.minecraftforge.fml.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** One registered config: its kind, its spec, the owning mod and the file name. */
public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;

    /** A config of that mod, kept in that file. */
    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    /** The kind of config. */
    public Type getType() {
        return type;
    }

    /** The spec whose values the file holds. */
    public ForgeConfigSpec getSpec() {
        return spec;
    }

    /** The owning mod's id. */
    public String getModId() {
        return modId;
    }

    /** The file name inside the config folder of its kind. */
    public String getFileName() {
        return fileName;
    }

    /** Where a config lives and when it loads. */
    public enum Type {
        /** Both sides, loaded at start-up. */
        COMMON,
        /** Client only, loaded at start-up. */
        CLIENT,
        /** Loaded when a server starts, from its {@code serverconfig} folder. */
        SERVER
    }
}
