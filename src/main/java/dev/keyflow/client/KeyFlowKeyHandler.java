/*
 * Connects the mod's three hotkeys, the screen lifecycle and world join or leave to the input
 * engine, the vanilla keybind claimer and the client armor and share state. At the end of each
 * client tick it first updates the input engine, then routes hotkey presses according to the open
 * screen. Only when no screen is open do those presses toggle pinned keys or open the settings
 * screen or the wheel. Opening, editing and closing the Controls screens moves bindings between
 * the vanilla key mappings and the active profile, saving and refreshing the list when something
 * changed.
 */
package dev.keyflow.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.ConflictDetector;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.client.gui.KeyFlowScreen;
import dev.keyflow.client.gui.QuickProfileWheelScreen;
import dev.keyflow.client.share.ClientShare;
import dev.keyflow.client.wheel.WheelTime;
import dev.keyflow.compatibility.GuiCompatibilityManager;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.hud.HudOverlay;
import dev.keyflow.input.InputEngine;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.controls.ControlsScreen;
import net.minecraft.client.gui.screens.controls.KeyBindsList;
import net.minecraft.client.gui.screens.controls.KeyBindsScreen;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Registered as an event subscriber; the three KeyMapping fields are static, so every instance
 * shares them.
 */
public final class KeyFlowKeyHandler {

    /**
     * Opens the settings screen from the world, and closes it again while it is open.
     */
    public static final KeyMapping OPEN_SCREEN = new KeyMapping(
            "key.omnikey.open_settings",
            GLFW.GLFW_KEY_K,
            "key.categories.omnikey");

    /**
     * Opens the quick profile wheel, but only when no other screen is open.
     */
    public static final KeyMapping QUICK_SWITCH = new KeyMapping(
            "key.omnikey.quick_switch",
            GLFW.GLFW_KEY_GRAVE_ACCENT,
            "key.categories.omnikey");

    /**
     * Flips the pinned-keys setting; its default key comes from an InputConstants constant, not a
     * GLFW code.
     */
    public static final KeyMapping TOGGLE_PINS = new KeyMapping(
            "key.omnikey.toggle_pins",
            InputConstants.f_84822_.m_84873_(),
            "key.categories.omnikey");

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick does this work once and not twice.
        if (event.phase != TickEvent.Phase.END) return;

        InputEngine engine = KeyFlowMod.getInputEngine();
        // Placed before every screen check, so it runs each tick whatever screen is open.
        if (engine != null) engine.releaseKeysTheKeyboardHasUp();

        VanillaKeyAction.onClientTickEnd();

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        if (mc.f_91074_ != null && mc.f_91080_ == null && mc.f_91066_ != null) {
            GuiCompatibilityManager.getInstance().observeWorld(mc.f_91066_.f_92059_);
        }

        // The wheel's timing state is ended whenever the wheel is not the current screen, however
        // it was closed.
        if (!(mc.f_91080_ instanceof QuickProfileWheelScreen) && WheelTime.isActive()) {
            WheelTime.end();
        }

        // Every branch drains its keys with while loops, so presses made in a screen are not
        // replayed once it closes; here a press of the open key closes the settings screen.
        if (mc.f_91080_ instanceof KeyFlowScreen) {
            while (OPEN_SCREEN.m_90859_()) {
                mc.m_91152_(null);
            }
            while (QUICK_SWITCH.m_90859_()) { /* no-op */ }
            while (TOGGLE_PINS.m_90859_()) { /* ignore */ }
            return;
        }

        if (mc.f_91080_ instanceof QuickProfileWheelScreen) {
            while (OPEN_SCREEN.m_90859_()) { /* ignore */ }
            while (QUICK_SWITCH.m_90859_()) { /* ignore */ }
            while (TOGGLE_PINS.m_90859_()) { /* ignore */ }
            return;
        }

        // Any other screen swallows all three hotkeys, including the pins toggle.
        if (mc.f_91080_ != null) {
            while (OPEN_SCREEN.m_90859_()) { /* ignore */ }
            while (QUICK_SWITCH.m_90859_()) { /* ignore */ }
            while (TOGGLE_PINS.m_90859_()) { /* ignore */ }
            return;
        }

        // Each queued press flips the setting and saves, so two presses in one tick flip it twice
        // and leave it as it was.
        while (TOGGLE_PINS.m_90859_()) {
            KeyFlowSettings settings = KeyFlowSettings.getInstance();
            settings.setPinnedKeys(!settings.isPinnedKeys());
            ConfigSerializer.save(KeyFlowMod.getProfileManager());
            HudOverlay.getInstance().notifyToggleState("Pinned keys", settings.isPinnedKeys());
        }

        while (OPEN_SCREEN.m_90859_()) {
            KeyFlowScreen.open();
        }

        while (QUICK_SWITCH.m_90859_()) {
            QuickProfileWheelScreen.open();
        }
    }

    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        try {
            // Detectors are reset whenever any screen opens, not only the Controls screens.
            if (KeyFlowMod.getInputEngine() != null) {
                KeyFlowMod.getInputEngine().resetDetectors();
            }
            if (event.getScreen() instanceof KeyBindsScreen
                    || event.getScreen() instanceof ControlsScreen) {
                // The visit is begun before reconcile and sync use the active bindings; a failure
                // is logged so it does not stop the screen from opening.
                VanillaKeybindClaimer.getInstance().beginControlsVisit();
                VanillaKeybindClaimer.getInstance().reconcile(KeyFlowMod.getActiveBindings());
                VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
            }
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Exception during onScreenInit sync", e);
        }
    }

    @SubscribeEvent
    public void onControlsKeyReleased(ScreenEvent.KeyReleased.Pre event) {
        followControlsEdit(event.getScreen());
    }

    @SubscribeEvent
    public void onControlsMouseClicked(ScreenEvent.MouseButtonPressed.Post event) {
        followControlsEdit(event.getScreen());
    }

    private static void followControlsEdit(Screen screen) {
        if (!(screen instanceof KeyBindsScreen keyBinds)) return;
        // While that field is set nothing is reconciled; the next key release or click checks
        // again.
        if (keyBinds.f_193975_ != null) return;
        try {
            // Saving, invalidating conflicts and refreshing each KeyBindsList happen only when the
            // reconcile reports a change.
            if (VanillaKeybindClaimer.getInstance().reconcileEvery(KeyFlowMod.getProfileManager())) {
                ConfigSerializer.save(KeyFlowMod.getProfileManager());
                ConflictDetector.invalidate();
                for (GuiEventListener child : screen.m_6702_()) {
                    if (child instanceof KeyBindsList list) {
                        list.m_269130_();
                    }
                }
            }
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.error(
                    "[OmniKey] Could not apply a Controls change to the active profile", e);
        }
    }

    @SubscribeEvent
    public void onScreenClose(ScreenEvent.Closing event) {
        try {
            if (KeyFlowMod.getInputEngine() != null) {
                KeyFlowMod.getInputEngine().resetDetectors();
            }
            if (event.getScreen() instanceof KeyBindsScreen
                    || event.getScreen() instanceof ControlsScreen) {
                // On leaving Controls, edits are read back from vanilla before sync pushes the
                // active bindings out again.
                VanillaKeybindClaimer.getInstance().syncFromVanilla(KeyFlowMod.getActiveBindings());
                VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
            }
            // Every profile is reconciled on every screen close except the mod's own settings
            // screen.
            if (!(event.getScreen() instanceof KeyFlowScreen)) {
                VanillaKeybindClaimer.getInstance().reconcileAll(KeyFlowMod.getProfileManager());
            }
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Exception during onScreenClose sync", e);
        }
    }

    @SubscribeEvent
    public void onRenderHud(RenderGuiOverlayEvent.Pre event) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        // Cancels each overlay's pre-render while the wheel or settings screen is up.
        if (screen instanceof QuickProfileWheelScreen || screen instanceof KeyFlowScreen) {
            event.setCanceled(true);
        }
    }

    /**
     * Leaving a world drops the wheel and forgets the server's armor and share state.
     */
    @SubscribeEvent
    public void onWorldLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        WheelTime.end();
        ClientArmor.reset();
        ClientShare.reset();
    }

    @SubscribeEvent
    public void onWorldJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        // These resets sit outside the try block, so they run even if a later step throws.
        ClientArmor.reset();
        ClientShare.reset();
        try {
            if (KeyFlowMod.getInputEngine() != null) {
                KeyFlowMod.getInputEngine().resetDetectors();
            }
            // Queued startup notices go to chat on joining, before all profiles are reconciled and
            // the active bindings synced.
            StartupNotices.flushToChat();
            VanillaKeybindClaimer.getInstance().reconcileAll(KeyFlowMod.getProfileManager());
            VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Exception during onWorldJoin sync", e);
        }
    }

}
