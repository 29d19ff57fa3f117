/*
 * Stand-in of Minecraft Forge's ModContainer, for running the mod here without the game.
 */
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

/** One loaded mod. */
public class ModContainer {
    private final IModInfo info;

    /** A loaded mod with that display name. */
    public ModContainer(String displayName) {
        this.info = () -> displayName;
    }

    /** The mod's declared info. */
    public IModInfo getModInfo() {
        return info;
    }
}
