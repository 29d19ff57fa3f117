/*
 * Stand-in of Minecraft 1.20.1's IntegratedServer (the server inside the client in single player),
 * for running the mod here without the game.
 */
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {

    /** The single player server of the player with this profile. */
    public IntegratedServer(GameProfile owner) {
        super(owner);
    }

    /** Whether the world is open to LAN: never here. */
    public boolean m_6992_() {
        return false;
    }
}
