/*
 * Stand-in of Minecraft 1.20.1's NarrationElementOutput, for running the mod here without the game.
 */
package net.minecraft.client.gui.narration;

/** Receives what the narrator would say about a widget; there is no narrator here. */
public interface NarrationElementOutput {
}
