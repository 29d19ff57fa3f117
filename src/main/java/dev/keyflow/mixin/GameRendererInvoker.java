/*
 * Gives other code a way to call GameRenderer's loadEffect with a resource location: cast a
 * GameRenderer to this interface and call keyflow$loadEffect.
 */
package dev.keyflow.mixin;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GameRenderer.class)
public interface GameRendererInvoker {

    @Invoker("loadEffect")
    void keyflow$loadEffect(ResourceLocation location);
}
