/*
 * Stand-in of Minecraft Forge's ModLoadingContext, for running the mod here without the game.
 */
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;

/** The mod being set up right now (the loader names it), and the configs it registers. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private volatile String activeNamespace = "minecraft";

    private ModLoadingContext() {
    }

    /** The context of this process. */
    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The id of the mod being set up. */
    public String getActiveNamespace() {
        return activeNamespace;
    }

    /** Set by the loader before it builds a mod (and posts its mod-bus events). */
    public void setActiveNamespace(String modId) {
        activeNamespace = modId;
    }

    /** Records a config of the active mod, kept in that file name in its folder. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ConfigTracker.trackConfig(new ModConfig(type, spec, activeNamespace, fileName));
    }
}
