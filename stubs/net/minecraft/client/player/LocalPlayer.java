/*
 * Stand-in of Minecraft 1.20.1's LocalPlayer (the player on this client), for running the mod here
 * without the game. It is a Player with the connection to the server.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {

    /** The connection to the server. */
    public final ClientPacketListener f_108617_;

    /** The player with this profile in the client's level, connected through this listener. */
    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }
}
