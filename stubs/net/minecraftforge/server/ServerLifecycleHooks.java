/*
 * Stand-in of Minecraft Forge's ServerLifecycleHooks, for running the mod here without the game.
 */
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** Knows the server running in this process, if any. */
public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the loader when a server starts (and to null once it stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
