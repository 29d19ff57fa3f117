/*
 * Sets the mod up at load time. The constructor always registers the armor switch on the mod event
 * bus. It hands the same bus to the client initializer only on a physical client; on a dedicated
 * server it just logs. The static fields hold the client runtime components. They stay null until
 * setRuntime is called, so every getter, including getActiveBindings, can return null before that.
 */
package dev.keyflow;

import dev.keyflow.action.ActionRegistry;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.client.KeyFlowClient;
import dev.keyflow.input.InputEngine;
import dev.keyflow.profile.ProfileManager;
import dev.keyflow.server.ArmorSwitchService;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OmniKey entry point.
 */
@Mod(KeyFlowMod.MOD_ID)
public class KeyFlowMod {

    public static final String MOD_ID = "omnikey";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    private static InputEngine inputEngine;
    private static ActionRegistry actionRegistry;
    private static ProfileManager profileManager;

    public KeyFlowMod() {
        // The armor switch loads on both sides.
        ArmorSwitchService.init(FMLJavaModLoadingContext.get().getModEventBus());

        // Keybinding is a purely client-side feature; the client package
        // pulls in Minecraft-client classes that don't belong on the server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            KeyFlowClient.init(FMLJavaModLoadingContext.get().getModEventBus());
        } else {
            LOGGER.info("[OmniKey] Dedicated server: only the armor switch loads here "
                    + "(off until an operator turns it on).");
        }
    }

    // ---- Runtime component registry ----

    public static void setRuntime(InputEngine engine, ActionRegistry actions, ProfileManager profiles) {
        // All three references are replaced in one call, so they always come from the same
        // setRuntime invocation.
        inputEngine = engine;
        actionRegistry = actions;
        profileManager = profiles;
    }

    public static InputEngine getInputEngine() { return inputEngine; }
    public static ActionRegistry getActionRegistry() { return actionRegistry; }
    public static ProfileManager getProfileManager() { return profileManager; }
    /**
     * Delegates to the profile manager, so the result follows whichever profile is active at call
     * time.
     */
    public static BindingRegistry getActiveBindings() { return profileManager != null ? profileManager.getActiveBindings() : null; }
}
