/*
 * Shows a centred overlay where the user names a macro, appends actions picked from an
 * ActionDropdown, edits each step's delay as text, and saves the result as a MacroAction. render
 * works out the panel geometry from the window size and stores it in fields, and mouseClicked,
 * mouseScrolled and the hit tests reuse those stored values, so input is only placed correctly
 * after at least one render. While the picker is open, every input method forwards to it first. On
 * save, the steps and parsed delays become a Macro, which is registered with the ActionRegistry
 * and passed to onSaved.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.action.ActionRegistry;
import dev.keyflow.action.built_in.MacroAction;
import dev.keyflow.action.macro.Macro;
import dev.keyflow.action.macro.MacroStep;
import dev.keyflow.api.action.IAction;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/**
 * Modal dialog for creating a macro using a friendly stepper UI.
 * <p>
 * Renders as a full-screen overlay with:
 * - Name text field at top
 * - Step list with "+" add button
 * - Each step: action display name + delay input
 * - Save/Cancel buttons
 */
public final class MacroBuilderModal {

    private final ActionRegistry actionRegistry;
    private final Consumer<MacroAction> onSaved;
    private final Runnable onCancel;

    // State
    private final StringBuilder macroName = new StringBuilder("My Macro");
    /**
     * Kept index-aligned with delayInputs: every add and remove touches both lists at the same
     * index, and step i's delay text is delayInputs.get(i).
     */
    private final List<StepEntry> steps = new ArrayList<>();

    // Layout
    private int modalX, modalY, modalW, modalH;
    /**
     * A value of -1 means nothing is focused, so typing and backspace are ignored. Focus value i +
     * 1 points at delayInputs.get(i).
     */
    private int focusedField = 0; // 0 = name field, 1+ = step delay fields
    /**
     * The delay text the user edits, holding digits only and at most four characters. saveMacro
     * reads this text, not StepEntry.delayMs.
     */
    private final List<StringBuilder> delayInputs = new ArrayList<>();

    private record StepEntry(IAction action, int delayMs) {}

    // Sub-modal
    private boolean pickingAction = false;
    private ActionDropdown actionPicker = null;

    private int scrollOffset = 0;
    private static final int ITEM_H = 22;
    private static final int HDR_H = 50;
    private static final int FTR_H = 28;
    private static final int NAME_H = 24;

    public MacroBuilderModal(ActionRegistry actionRegistry,
                              Consumer<MacroAction> onSaved,
                              Runnable onCancel) {
        this.actionRegistry = actionRegistry;
        this.onSaved = onSaved;
        this.onCancel = onCancel;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        // The panel is at most 360 by 280 and is centred. For example, a 400-wide window gives
        // modalW = min(360, 360) = 360 and modalX = 20.
        modalW = Math.min(360, sw - 40);
        modalH = Math.min(280, sh - 60);
        modalX = (sw - modalW) / 2;
        modalY = (sh - modalH) / 2;

        // Dim background
        gfx.m_280509_(0, 0, sw, sh, 0xAA000000);

        // Background panel
        gfx.m_280509_(modalX, modalY, modalX + modalW, modalY + modalH, 0xFF16161F);
        gfx.m_280509_(modalX, modalY, modalX + modalW, modalY + 1, 0xFF5B8DD9);
        gfx.m_280509_(modalX, modalY, modalX + 3, modalY + modalH, 0xFF5B8DD9);

        // Header
        gfx.m_280509_(modalX, modalY, modalX + modalW, modalY + HDR_H, 0xFF12121A);
        gfx.m_280509_(modalX, modalY + HDR_H - 1, modalX + modalW, modalY + HDR_H, 0xFF333340);
        gfx.m_280056_(mc.f_91062_, "🛠 Macro Builder", modalX + 10, modalY + 8, 0xFF5B8DD9, false);
        gfx.m_280056_(mc.f_91062_, "Name:", modalX + 10, modalY + 22, 0xFF9999AA, false);

        // Name field
        int nx = modalX + 48, ny = modalY + 19, nw = modalW - 58, nh = 16;
        boolean nameFocused = focusedField == 0;
        gfx.m_280509_(nx - 1, ny - 1, nx + nw + 1, ny + nh + 1, nameFocused ? 0xFF3D6AAD : 0xFF333340);
        gfx.m_280509_(nx, ny, nx + nw, ny + nh, 0xFF1E2232);
        // The caret toggles every 500 ms: it shows when the current millisecond count divided by
        // 500 is even.
        boolean blink = nameFocused && (System.currentTimeMillis() / 500L) % 2L == 0;
        gfx.m_280056_(mc.f_91062_, macroName + (blink ? "▍" : ""), nx + 4, ny + (nh - 9) / 2, 0xFFFFFFFF, false);

        // Step list
        int listY = modalY + HDR_H;
        // The list height is the panel height minus header and footer, so 280 − 50 − 28 = 202 at
        // full size. It can go negative on tiny windows, which is why the clipping below uses
        // safeListH.
        int listH = modalH - HDR_H - FTR_H;

        // Clip step list using the scissor
        int safeListH = Math.max(0, listH);
        if (safeListH > 0) {
            // Clipping is enabled only for a positive height, and the matching call at the end of
            // the loop is guarded by the same test, so the two calls always pair up.
            gfx.m_280588_(modalX, listY, modalX + modalW, listY + safeListH);
        }

        int curY = listY - scrollOffset;
        for (int i = 0; i < steps.size(); i++) {
            StepEntry step = steps.get(i);
            // Rows only partly inside the list still draw, and the clip trims them. Rows wholly
            // outside are skipped, but curY still advances so later rows keep their position.
            if (curY + ITEM_H >= listY && curY < listY + listH) {
                boolean hov = mouseX >= modalX + 4 && mouseX < modalX + modalW - 4
                        && mouseY >= curY && mouseY < curY + ITEM_H
                        && mouseY >= listY;
                if (hov) {
                    gfx.m_280509_(modalX + 4, curY, modalX + modalW - 4, curY + ITEM_H, 0xFF222232);
                }

                // Step number
                gfx.m_280056_(mc.f_91062_, (i + 1) + ".", modalX + 8, curY + (ITEM_H - 9) / 2,
                        0xFF556677, false);

                // Action name
                String actionLabel = step.action().getDisplayName();
                // Labels wider than 160 pixels are cut to 157 pixels and given an ellipsis.
                if (mc.f_91062_.m_92895_(actionLabel) > 160) {
                    actionLabel = mc.f_91062_.m_92834_(actionLabel, 157) + "…";
                }
                gfx.m_280056_(mc.f_91062_, actionLabel, modalX + 22, curY + (ITEM_H - 9) / 2,
                        0xFFCCCCDD, false);

                // Delay field
                String delayStr = delayInputs.get(i).toString();
                int dx = modalX + modalW - 70;
                int dy = curY + 3;
                int dw = 44;
                int dh = 16;
                boolean delFocused = focusedField == i + 1;
                gfx.m_280509_(dx - 1, dy - 1, dx + dw + 1, dy + dh + 1, delFocused ? 0xFF3D6AAD : 0xFF333340);
                gfx.m_280509_(dx, dy, dx + dw, dy + dh, 0xFF1A1A28);
                gfx.m_280056_(mc.f_91062_, delayStr + "ms", dx + 3, dy + (dh - 9) / 2, 0xFFAAAABB, false);

                // Remove button
                gfx.m_280056_(mc.f_91062_, "✕", modalX + modalW - 18, curY + (ITEM_H - 9) / 2,
                        0xFF774444, false);
            }

            curY += ITEM_H;
        }

        if (safeListH > 0) {
            gfx.m_280618_();
        }

        // "+ Add Step" button at bottom of list
        if (curY >= listY && curY < listY + listH) {
            boolean hov = mouseX >= modalX + 4 && mouseX < modalX + modalW - 4
                    && mouseY >= curY && mouseY < curY + ITEM_H
                    && mouseY >= listY;
            gfx.m_280056_(mc.f_91062_, "➕ Add Step", modalX + 10, curY + (ITEM_H - 9) / 2,
                    hov ? 0xFF88CCFF : 0xFF3D5A7A, false);
        }

        // Footer
        int fy = modalY + modalH - FTR_H;
        gfx.m_280509_(modalX, fy, modalX + modalW, modalY + modalH, 0xFF12121A);
        gfx.m_280509_(modalX, fy, modalX + modalW, fy + 1, 0xFF333340);

        int doneX = modalX + modalW - 90;
        // The Save area is 42 wide at modalW − 90 from the left edge, and Cancel is 40 wide four
        // pixels further right. mouseClicked repeats these same bounds.
        boolean doneHov = mouseX >= doneX && mouseX < doneX + 42 && mouseY >= fy + 4 && mouseY < modalY + modalH - 4;
        gfx.m_280509_(doneX, fy + 4, doneX + 42, modalY + modalH - 4, doneHov ? 0xFF2A5A2A : 0xFF1A3A1A);
        gfx.m_280056_(mc.f_91062_, "Save", doneX + 8, fy + (FTR_H - 9) / 2, 0xFF55DD55, false);

        int cancelX = doneX + 46;
        boolean cancelHov = mouseX >= cancelX && mouseX < cancelX + 40 && mouseY >= fy + 4 && mouseY < modalY + modalH - 4;
        gfx.m_280509_(cancelX, fy + 4, cancelX + 40, modalY + modalH - 4, cancelHov ? 0xFF5A1A1A : 0xFF3A1212);
        gfx.m_280056_(mc.f_91062_, "Cancel", cancelX + 4, fy + (FTR_H - 9) / 2, 0xFFDD5555, false);

        // Render action picker sub-modal
        if (pickingAction && actionPicker != null) {
            actionPicker.render(gfx, mouseX, mouseY, partialTick);
        }
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Sub-modal picker gets priority
        if (pickingAction && actionPicker != null) {
            return actionPicker.mouseClicked(mx, my, button);
        }

        int listY = modalY + HDR_H;
        int listH = modalH - HDR_H - FTR_H;
        int fy = modalY + modalH - FTR_H;

        // Uses the geometry stored by the last render. Before any render, every field is zero, so
        // nearly any click counts as outside and cancels.
        if (mx < modalX || mx > modalX + modalW || my < modalY || my > modalY + modalH) {
            onCancel.run();
            return true;
        }

        // Name field click
        int nx = modalX + 48, ny = modalY + 19, nw = modalW - 58, nh = 16;
        if (mx >= nx && mx < nx + nw && my >= ny && my < ny + nh) {
            focusedField = 0;
            return true;
        }

        // Save / Cancel
        int doneX = modalX + modalW - 90;
        if (my >= fy + 4 && my < modalY + modalH - 4) {
            if (mx >= doneX && mx < doneX + 42) {
                saveMacro();
                return true;
            }
            if (mx >= doneX + 46 && mx < doneX + 86) {
                onCancel.run();
                return true;
            }
        }

        // Step list clicks
        if (my >= listY && my < listY + listH) {
            int curY = listY - scrollOffset;
            for (int i = 0; i < steps.size(); i++) {
                if (my >= curY && my < curY + ITEM_H) {
                    // Remove button
                    if (mx >= modalX + modalW - 20 && mx < modalX + modalW - 4) {
                        // Removing a step shifts later steps down by one, so focus is adjusted to
                        // match. With focus 3 (step index 2), removing index 0 moves focus to 2.
                        // Removing the focused step returns focus to the name field.
                        steps.remove(i);
                        delayInputs.remove(i);
                        if (focusedField == i + 1) focusedField = 0;
                        else if (focusedField > i + 1) focusedField--;
                        return true;
                    }
                    // Delay field
                    int dx = modalX + modalW - 70;
                    // The span dx − 1 to dx + 45 matches the drawn border, which runs from dx − 1
                    // to dx + dw + 1.
                    if (mx >= dx - 1 && mx < dx + 45) {
                        focusedField = i + 1;
                        return true;
                    }
                    // A click on the row but outside the remove button and the delay box clears
                    // focus.
                    focusedField = -1;
                    return true;
                }
                curY += ITEM_H;
            }

            // Add Step button
            if (my >= curY && my < curY + ITEM_H) {
                openActionPicker();
                return true;
            }
        }

        focusedField = -1;
        return true;
    }

    private void openActionPicker() {
        pickingAction = true;
        // Choosing an action appends a step with a 100 ms delay and the matching text "100", then
        // closes the picker. Dismissing the picker only closes it.
        actionPicker = new ActionDropdown(
                InteractionType.SINGLE_TAP,
                -1,
                actionRegistry,
                selectedAction -> {
                    steps.add(new StepEntry(selectedAction, 100));
                    delayInputs.add(new StringBuilder("100"));
                    pickingAction = false;
                    actionPicker = null;
                },
                () -> { pickingAction = false; actionPicker = null; },
                null
        ).withoutClear();
    }

    private void saveMacro() {
        String name = macroName.toString().trim();
        // A name that is blank after trimming is saved as "Unnamed Macro".
        if (name.isEmpty()) name = "Unnamed Macro";

        if (steps.isEmpty()) {
            // Saving with no steps behaves like Cancel: nothing is registered.
            onCancel.run();
            return;
        }

        List<MacroStep> macroSteps = new ArrayList<>();
        for (int i = 0; i < steps.size(); i++) {
            StepEntry entry = steps.get(i);
            int delay = 100;
            try {
                // Empty or unparsable text falls back to 100. Four-digit entries above 5000, such
                // as 9999, are clamped to 5000.
                delay = Integer.parseInt(delayInputs.get(i).toString().trim());
            } catch (NumberFormatException ignored) {}
            delay = Math.max(0, Math.min(5000, delay));
            macroSteps.add(new MacroStep(entry.action(), delay));
        }

        // The id is the lowercased name with whitespace runs turned into underscores, plus the
        // first eight characters of a random UUID. For example, "My Macro" becomes
        // "keyflow:macro:my_macro:" followed by those eight characters. Because of the random
        // part, saving the same name twice produces two distinct ids.
        String id = "keyflow:macro:" + name.toLowerCase().replaceAll("\\s+", "_") 
                + ":" + UUID.randomUUID().toString().substring(0, 8);
        Macro macro = new Macro(name, macroSteps);
        MacroAction macroAction = new MacroAction(id, macro);

        // Register it
        actionRegistry.registerOrReplace(macroAction);
        onSaved.accept(macroAction);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (pickingAction && actionPicker != null) {
            return actionPicker.keyPressed(keyCode, scanCode, modifiers);
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onCancel.run();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // If the name is already empty, the key falls through and false is returned, as it is
            // for any unhandled key.
            if (focusedField == 0 && macroName.length() > 0) {
                macroName.deleteCharAt(macroName.length() - 1);
                return true;
            }
            if (focusedField > 0) {
                StringBuilder sb = delayInputs.get(focusedField - 1);
                if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
                return true;
            }
        }

        return false;
    }

    public boolean charTyped(char ch, int modifiers) {
        if (pickingAction && actionPicker != null) {
            return actionPicker.charTyped(ch, modifiers);
        }

        // The name accepts characters with code 32 or above except DEL, up to 32 characters.
        if (focusedField == 0 && ch >= 32 && ch != 127 && macroName.length() < 32) {
            macroName.append(ch);
            return true;
        }
        if (focusedField > 0 && Character.isDigit(ch)) {
            StringBuilder sb = delayInputs.get(focusedField - 1);
            // A digit typed into a full four-character field is still reported as handled, even
            // though it is dropped.
            if (sb.length() < 4) sb.append(ch);
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (pickingAction && actionPicker != null) {
            return actionPicker.mouseScrolled(mx, my, delta);
        }
        int listH = modalH - HDR_H - FTR_H;
        // The total height counts the add row as one more item. For example, 10 steps give 242;
        // with a 202-high list, maxOff is 40.
        int totalH = steps.size() * ITEM_H + ITEM_H;
        int maxOff = Math.max(0, totalH - listH);
        // Each notch moves one row, and only the sign of delta counts. A positive delta scrolls
        // toward the top, and the result is clamped to the range 0 to maxOff.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int)Math.signum(delta) * ITEM_H, maxOff));
        return true;
    }

}
