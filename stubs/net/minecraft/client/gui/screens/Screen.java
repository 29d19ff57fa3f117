/*
 * Stand-in of Minecraft 1.20.1's Screen, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * A full-window gui. It keeps its children (input) and renderables (drawing); input goes to the
 * children as in the game: a click goes to the first child that takes it, which gets the focus and,
 * for the left button, the drag; keys and typed characters go to the focused child; Esc closes
 * the screen.
 */
public abstract class Screen implements Renderable, GuiEventListener {
    /** Key code of Esc. */
    private static final int KEY_ESCAPE = 256;
    /** Key code of V. */
    private static final int KEY_V = 86;

    /** The screen's title. */
    protected final Component f_96539_;
    /** The game, set by init. */
    protected Minecraft f_96541_;
    /** Width in gui units, set by init. */
    public int f_96543_;
    /** Height in gui units, set by init. */
    public int f_96544_;

    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private Component deferredTooltip;

    /** A screen with the given title. */
    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /**
     * init(Minecraft, int, int): sets the game and size, clears the widgets, runs init(), then
     * posts ScreenEvent.Init.Post as Forge's patched screen does.
     */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        focused = null;
        dragging = false;
        m_7856_();
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this));
    }

    /** init: adds the widgets; nothing by default. */
    protected void m_7856_() {
    }

    /** removed: called when another screen replaces this one; nothing by default. */
    public void m_7861_() {
    }

    /** onClose: goes back to the game (no screen). */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen. */
    public boolean m_7043_() {
        return true;
    }

    /** children: what takes input, in the order added. */
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** addRenderableWidget: the widget is drawn and takes input. */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** render: draws the renderables, then the tooltip a widget asked for. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        if (deferredTooltip != null) {
            renderTooltip(graphics, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /** renderBackground: darkens the whole window. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** Asks for a tooltip to be drawn on top at the end of this frame (stand-in helper). */
    public void setTooltipForNextRenderPass(Component tooltip) {
        this.deferredTooltip = tooltip;
    }

    private void renderTooltip(GuiGraphics graphics, Component tooltip, int mouseX, int mouseY) {
        Font font = f_96541_.f_91062_;
        String[] lines = tooltip.getString().split("\n");
        int w = 0;
        for (String line : lines) {
            w = Math.max(w, font.m_92895_(line));
        }
        int h = lines.length * 10;
        int x = Math.max(4, Math.min(mouseX + 12, f_96543_ - w - 8));
        int y = Math.max(4, Math.min(mouseY - 12, f_96544_ - h - 8));
        graphics.m_280509_(x - 3, y - 3, x + w + 3, y + h + 2, 0xF0100010);
        graphics.m_280509_(x - 3, y - 3, x + w + 3, y - 2, 0xFF5000FF);
        for (int i = 0; i < lines.length; i++) {
            graphics.m_280056_(font, lines[i], x, y + i * 10, 0xFFFFFFFF, false);
        }
    }

    /** mouseClicked: the first child that takes the click gets the focus (and the drag). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                focused = child;
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: ends the drag and tells the child under the mouse. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child.m_6348_(mouseX, mouseY, button);
            }
        }
        return false;
    }

    /** mouseDragged: goes to the focused child while the left button drags. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0
                && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: goes to the child under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : children) {
            if (child.m_5953_(mouseX, mouseY)) {
                return child.m_6050_(mouseX, mouseY, delta);
            }
        }
        return false;
    }

    /** keyPressed: Esc closes the screen, other keys go to the focused child. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** keyReleased: goes to the focused child. */
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7920_(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused child. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** hasControlDown: a Control key is held. */
    public static boolean m_96637_() {
        return isDown(341) || isDown(345);
    }

    /** hasShiftDown: a Shift key is held. */
    public static boolean m_96638_() {
        return isDown(340) || isDown(344);
    }

    /** hasAltDown: an Alt key is held. */
    public static boolean m_96639_() {
        return isDown(342) || isDown(346);
    }

    /** isPaste: the key is Control+V. */
    public static boolean m_96630_(int keyCode) {
        return keyCode == KEY_V && m_96637_() && !m_96638_() && !m_96639_();
    }

    private static boolean isDown(int key) {
        return InputConstants.m_84830_(Minecraft.m_91087_().m_91268_().m_85439_(), key);
    }
}
