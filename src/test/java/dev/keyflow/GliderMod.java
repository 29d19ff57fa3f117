/*
 * A small mod beside OmniKey for the tests and for "./run.sh client --mod dev.keyflow.GliderMod":
 * one control of its own (key.glider.deploy on V) and one item (glider:glider), so "For a mod's
 * items" has a mod to make a profile for.
 */
package dev.keyflow;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.lwjgl.glfw.GLFW;

/** The glider mod: registers its item, and its control when key mappings are registered. */
@Mod("glider")
public class GliderMod {

    public GliderMod() {
        Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("glider", "glider"), new Item(0, null));
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterKeyMappingsEvent event) ->
                event.register(new KeyMapping("key.glider.deploy", GLFW.GLFW_KEY_V, "key.categories.glider")));
    }
}
