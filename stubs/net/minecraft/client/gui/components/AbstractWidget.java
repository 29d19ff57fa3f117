/*
 * Stand-in of Minecraft 1.20.1's AbstractWidget, for running the mod here without the game.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A rectangle on a screen with a message, that draws itself and takes input. */
public abstract class AbstractWidget implements Renderable, GuiEventListener {
    /** Whether the widget takes input. */
    public boolean f_93623_ = true;

    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private Tooltip tooltip;

    /** A widget at x, y of the given size. */
    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** render: draws the widget; under the mouse, its tooltip is asked for on the open screen. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_87963_(graphics, mouseX, mouseY, partialTick);
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (tooltip != null && screen != null && m_5953_(mouseX, mouseY)) {
            screen.setTooltipForNextRenderPass(tooltip.message());
        }
    }

    /** renderWidget: what the widget looks like. */
    public abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** updateWidgetNarration. */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** defaultButtonNarrationText: inert, there is no narrator here. */
    protected void m_168802_(NarrationElementOutput output) {
    }

    /** isMouseOver: active and the point inside the rectangle. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** getX. */
    public int m_252754_() {
        return x;
    }

    /** getY. */
    public int m_252907_() {
        return y;
    }

    /** setX. */
    public void m_252865_(int x) {
        this.x = x;
    }

    /** setY. */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth. */
    public int m_5711_() {
        return width;
    }

    /** getHeight. */
    public int m_93694_() {
        return height;
    }

    /** getMessage. */
    public Component m_6035_() {
        return message;
    }

    /** setMessage. */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** setTooltip. */
    public void m_257544_(Tooltip tooltip) {
        this.tooltip = tooltip;
    }
}
