/*
 * Stand-in of Minecraft 1.20.1's MouseHandler, for running the mod here without the game. The mod
 * only names the class (to list the mixins in it); the mouse buttons held are kept by the GLFW
 * stand-in.
 */
package net.minecraft.client;

public class MouseHandler {
}
