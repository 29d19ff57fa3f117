/*
 * Stand-in of Minecraft Forge's ClientModLoader, for running the mod here without the game.
 */
package net.minecraftforge.client.loading;

/** Tells whether the client is still loading mods. */
public class ClientModLoader {
    private static volatile boolean loading;

    private ClientModLoader() {
    }

    /** Whether mod loading is still in progress. */
    public static boolean isLoading() {
        return loading;
    }

    /** Set by the loader: true while mods load, false once they are done. */
    public static void setLoading(boolean value) {
        loading = value;
    }
}
