/*
 * Stand-in of Minecraft 1.20.1's MouseHandler, for running the mod here without the game. It keeps
 * the cursor position (window pixels) and routes buttons, moves and the wheel as the game does:
 * Forge's MouseButton.Pre, then the open screen or the key mappings, then MouseButton.Post.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.glfw.GLFW;

public class MouseHandler {

    /** Cursor position in window pixels. */
    private double xpos, ypos;
    /** The button held while the cursor moves (-1 for none), for dragging. */
    private int activeButton = -1;

    /** The cursor's x in window pixels. */
    public double m_91589_() {
        return xpos;
    }

    /** The cursor's y in window pixels. */
    public double m_91594_() {
        return ypos;
    }

    /** A button event from the window (GLFW action 1 press, 0 release). */
    public void m_91530_(long window, int button, int action, int modifiers) {
        Minecraft mc = Minecraft.m_91087_();
        boolean press = action == GLFW.GLFW_PRESS;
        GLFW.setMouseButtonDown(button, press);
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers))) {
            return;
        }
        activeButton = press ? button : -1;
        Screen screen = mc.f_91080_;
        if (screen != null) {
            double scale = mc.m_91268_().m_85449_();
            if (press) {
                screen.m_6375_(xpos / scale, ypos / scale, button);
                MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Post(screen));
            } else {
                screen.m_6348_(xpos / scale, ypos / scale, button);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            KeyMapping.set(key, press);
            if (press) KeyMapping.click(key);
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, action, modifiers));
    }

    /** The cursor moved to a point in window pixels; a held button drags on the open screen. */
    public void m_91561_(long window, double x, double y) {
        Minecraft mc = Minecraft.m_91087_();
        double scale = mc.m_91268_().m_85449_();
        double dx = (x - xpos) / scale, dy = (y - ypos) / scale;
        xpos = x;
        ypos = y;
        if (mc.f_91080_ != null && activeButton != -1) {
            mc.f_91080_.m_7979_(x / scale, y / scale, activeButton, dx, dy);
        }
    }

    /**
     * The wheel turned: the open screen scrolls, otherwise Forge's MouseScrollingEvent is posted
     * and, when no one cancels it, the hotbar selection moves.
     */
    public void m_91526_(long window, double xOffset, double yOffset) {
        Minecraft mc = Minecraft.m_91087_();
        double scale = mc.m_91268_().m_85449_();
        if (mc.f_91080_ != null) {
            mc.f_91080_.m_6050_(xpos / scale, ypos / scale, yOffset);
        } else if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset))
                && mc.f_91074_ != null && yOffset != 0) {
            var inv = mc.f_91074_.m_150109_();
            inv.f_35977_ = Math.floorMod(inv.f_35977_ - (int) Math.signum(yOffset), 9);
        }
    }
}
