/*
 * Stand-in of Minecraft 1.20.1's GameRenderer, for running the mod here without the game. Drawing
 * the world is inert; the post effect loaded on top of it is kept (and not drawn).
 */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class GameRenderer {

    /** The post effect in use, or null. */
    private PostChain postEffect;

    /** The shader for coloured positions: none here. */
    public static ShaderInstance m_172811_() {
        return null;
    }

    /** Loads the post effect from this file and uses it (replacing the one in use). */
    public void m_109128_(ResourceLocation location) {
        this.postEffect = new PostChain(location);
    }

    /** The post effect in use, or null. */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** Stops using the post effect. */
    public void m_109086_() {
        this.postEffect = null;
    }
}
