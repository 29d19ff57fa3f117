/*
 * Stand-in of Minecraft 1.20.1's PostChain (a full-screen post effect), for running the mod here
 * without the game. Post effects are inert here: a chain only records which effect it is.
 */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class PostChain {

    /** The effect's file, e.g. minecraft:shaders/post/desaturate.json. */
    private final ResourceLocation location;

    /** The effect loaded from this file. */
    public PostChain(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
