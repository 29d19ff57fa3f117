/*
 * Stand-in of Minecraft 1.20.1's CameraType, for running the mod here without the game.
 */
package net.minecraft.client;

public enum CameraType {
    /** Seen from the player's eyes; the game starts with it. */
    FIRST_PERSON,
    /** Seen from behind the player. */
    THIRD_PERSON_BACK
}
