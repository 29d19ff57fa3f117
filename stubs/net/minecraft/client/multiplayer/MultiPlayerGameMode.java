/*
 * Stand-in of Minecraft 1.20.1's MultiPlayerGameMode (the player's side of breaking, placing and
 * its game mode), for running the mod here without the game. It keeps the game mode.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {

    /** The local player's game mode. */
    private GameType localPlayerMode;

    /** Starts in the given game mode. */
    public MultiPlayerGameMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    /** The local player's game mode. */
    public GameType m_105295_() {
        return localPlayerMode;
    }

    /** Changes the local player's game mode (as the server tells it). */
    public void m_105279_(GameType mode) {
        this.localPlayerMode = mode;
    }
}
