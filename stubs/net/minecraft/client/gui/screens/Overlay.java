/*
 * Stand-in of Minecraft 1.20.1's Overlay (the loading overlay drawn over everything), for running
 * the mod here without the game. No overlay is ever shown here.
 */
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
