/*
 * Stand-in of Minecraft Forge's FMLPaths, for running the mod here without the game.
 */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Well-known folders under the game folder. */
public enum FMLPaths {
    /** The game folder itself. */
    GAMEDIR(""),
    /** The {@code config} folder in the game folder. */
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The folder's path. */
    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Set by the loader: the game folder (the current directory by default). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
