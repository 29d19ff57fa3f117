/*
 * Stand-in of Minecraft 1.20.1's KeyboardHandler, for running the mod here without the game.
 * It keeps the clipboard (there is no system clipboard here) and routes key events as the game
 * does: to the open screen, or else to the key mappings, then posts Forge's InputEvent.Key.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {

    /** The clipboard's text. */
    private String clipboard = "";

    /** The clipboard's text ("" when empty). */
    public String m_90876_() {
        return clipboard;
    }

    /** Puts text on the clipboard. */
    public void m_90911_(String text) {
        this.clipboard = text != null ? text : "";
    }

    /**
     * A key event from the window (GLFW action 1 press, 0 release): the open screen gets it,
     * otherwise the key mappings on the key go down or up and a press counts a click.
     */
    public void m_90893_(long window, int key, int scanCode, int action, int modifiers) {
        GLFW.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        Minecraft mc = Minecraft.m_91087_();
        Screen screen = mc.f_91080_;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) {
                if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen))) {
                    screen.m_7920_(key, scanCode, modifiers);
                }
            } else {
                screen.m_7933_(key, scanCode, modifiers);
            }
        } else {
            InputConstants.Key k = InputConstants.m_84827_(key, scanCode);
            if (action == GLFW.GLFW_RELEASE) {
                KeyMapping.set(k, false);
            } else if (action == GLFW.GLFW_PRESS) {
                KeyMapping.set(k, true);
                KeyMapping.click(k);
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** A typed character from the window: only an open screen takes text. */
    public void m_90889_(long window, int codePoint, int modifiers) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen != null) {
            screen.m_5534_((char) codePoint, modifiers);
        }
    }
}
