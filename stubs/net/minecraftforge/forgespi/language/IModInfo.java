/*
 * Stand-in of Minecraft Forge's IModInfo, for running the mod here without the game.
 */
package net.minecraftforge.forgespi.language;

/** What a mod declares about itself. */
public interface IModInfo {
    /** The mod's display name. */
    String getDisplayName();
}
