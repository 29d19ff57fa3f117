/*
 * Keeps a profile name as it is being typed and draws it as a centred modal with a blinking caret.
 * On Enter it passes the trimmed name to onConfirm; on Escape, or when the name is blank, it calls
 * onCancel. The owner forwards render, keyPressed and charTyped: charTyped fills the buffer, while
 * keyPressed handles only Enter, Escape and Backspace.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/**
 * Modal for renaming the current profile.
 */
public final class RenameProfileModal {

    private final StringBuilder input;
    private final Consumer<String> onConfirm;
    private final Runnable onCancel;
    private int modalX, modalY, modalW, modalH;

    public RenameProfileModal(String currentName, Consumer<String> onConfirm, Runnable onCancel) {
        this.input = new StringBuilder(currentName);
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // Capped at 260 px but kept 8 px off each edge; e.g. a 200-wide screen gives modalW = 184
        // and modalX = 8.
        modalW = Math.min(260, sw - 16);
        modalH = 74;
        modalX = (sw - modalW) / 2;
        modalY = (sh - modalH) / 2;

        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, "rename", sw / 2f, sh / 2f);
        Ui.window(gfx, modalX, modalY, modalW, modalH);

        Ui.textBold(gfx, "Rename profile", modalX + 12, modalY + 10, Theme.TEXT);

        int ix = modalX + 12, iy = modalY + 26, iw = modalW - 24, ih = 18;
        Ui.field(gfx, ix, iy, iw, ih, true);
        String shown = Ui.fit(input.toString(), iw - 14, false);
        Ui.text(gfx, shown, ix + 6, iy + 5, -1);
        // Caret.
        if ((System.currentTimeMillis() / 500) % 2 == 0) {
            // The clock divided by 500 flips parity every half second, which makes the caret
            // blink; it sits after the fitted text, not after the full buffer.
            Ui.roundRect(gfx, ix + 7 + Ui.width(shown), iy + 4, 1, 10, 0, Theme.ACCENT);
        }

        Ui.text(gfx, "Enter to save · Esc to cancel", modalX + 12, modalY + modalH - 18, Theme.TEXT_MUTED);
        Ui.endOpen(gfx);
    }

    /** @return true if the key was consumed */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            String name = input.toString().trim();
            // A blank name counts as a cancel, so onConfirm never receives an empty string.
            if (!name.isEmpty()) {
                onConfirm.accept(name);
            } else {
                onCancel.run();
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onCancel.run();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (input.length() > 0) input.deleteCharAt(input.length() - 1);
            return true;
        }

        return false;
    }

    /** @return true if the character was consumed */
    public boolean charTyped(char ch, int modifiers) {
        // Accepts printable characters only, up to 32; a starting name already longer than 32
        // accepts no more characters until it is shortened.
        if (ch >= 32 && ch != 127 && input.length() < 32) {
            input.append(ch);
            return true;
        }
        return false;
    }
}
