/*
 * Stand-in of Minecraft 1.20.1's ShaderInstance, for running the mod here without the game. There
 * are no shaders here.
 */
package net.minecraft.client.renderer;

public class ShaderInstance {
}
