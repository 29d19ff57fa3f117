/*
 * Stand-in of Minecraft Forge's ModList, for running the mod here without the game.
 */
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The mods loaded in this process, by id; the loader fills it. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
    }

    /** The mod list of this process. */
    public static ModList get() {
        return INSTANCE;
    }

    /** Whether a mod with exactly that id is loaded. */
    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    /** The loaded mod with exactly that id, if any. */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Set by the loader: records a loaded mod with its display name. */
    public void addMod(String modId, String displayName) {
        mods.put(modId, new ModContainer(displayName));
    }
}
