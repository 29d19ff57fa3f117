/*
 * Draws a side panel for the selected input key and lets the user view, assign and clear the
 * action bound to each gesture of that key. render and mouseClicked each walk the same section and
 * row tables with the same layout constants, so the pixel rows they compute line up. Each row
 * builds an InputDescriptor from the selected key, the row's modifier mask and its interaction
 * type, and looks up the best binding in the active BindingRegistry. A click on a row's button
 * opens an ActionDropdown, and that dropdown may open a MacroBuilderModal. Each change writes the
 * registry, then syncs VanillaKeybindClaimer, then saves the profile config. setBounds must run
 * before rendering, because every coordinate is derived from the stored bounds.
 */
package dev.keyflow.client.gui.widget;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.NullAction;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Constraint-aware right panel.
 *
 * <p>When no key is selected: shows a tasteful placeholder prompting the user
 * to click a key on the keyboard.</p>
 *
 * <p>When a key is selected: renders the "Gestures &amp; Combos for [KEY]" header
 * followed by three colour-coded sections (Tap, Hold, Combos) each with individual
 * gesture rows.  Clicking a row's action button spawns an {@link ActionDropdown}
 * overlay.  Each row that has a binding also shows a {@code ×} clear button.</p>
 */
public final class GestureBindingPanel {

    // ── Section / row schema ──────────────────────────────────────────────
    private record RowDef(String label, int modifiers, InteractionType type) {}
    /**
     * A RowDef pairs its label with a GLFW modifier bitmask and an interaction type; together with
     * selectedKey these form the InputDescriptor for that row. A Section's titleColor is a packed
     * ARGB int.
     */
    private record Section(String title, int titleColor, List<RowDef> rows) {}

    /**
     * Used for every selected key except KEY_SCROLL_UP. The four modifier combos all use
     * SINGLE_TAP and differ only in their modifier mask; Ctrl+Shift ORs two GLFW bits into one
     * mask.
     */
    private static final List<Section> STANDARD_SECTIONS = List.of(
        new Section("TAP GESTURES", 0xFF5B8DD9, List.of(
            new RowDef("Single Tap",  0, InteractionType.SINGLE_TAP),
            new RowDef("Double Tap",  0, InteractionType.DOUBLE_TAP),
            new RowDef("Triple Tap",  0, InteractionType.TRIPLE_TAP),
            new RowDef("Quad Tap",  0, InteractionType.QUAD_TAP)
        )),
        new Section("HOLD GESTURES", 0xFFD9A05B, List.of(
            new RowDef("Short Hold",      0, InteractionType.HOLD_SHORT),
            new RowDef("Medium Hold",     0, InteractionType.HOLD_MEDIUM),
            new RowDef("Long Hold",       0, InteractionType.HOLD_LONG),
            new RowDef("Very Long Hold",  0, InteractionType.HOLD_VERY_LONG)
        )),
        new Section("MODIFIER COMBOS", 0xFFB85BD9, List.of(
            new RowDef("Shift + Key",   org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT,                 InteractionType.SINGLE_TAP),
            new RowDef("Ctrl + Key",    org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL,               InteractionType.SINGLE_TAP),
            new RowDef("Alt + Key",     org.lwjgl.glfw.GLFW.GLFW_MOD_ALT,                   InteractionType.SINGLE_TAP),

            new RowDef("Ctrl+Shift+Key",org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL | org.lwjgl.glfw.GLFW.GLFW_MOD_SHIFT, InteractionType.SINGLE_TAP)
        ))
    );

    // Sections shown for the scroll pseudo-key (-10)
    private static final List<Section> SCROLL_SECTIONS = List.of(
        new Section("SCROLL GESTURES", 0xFF5BD98A, List.of(
            new RowDef("Scroll Up",   0, InteractionType.SCROLL_UP),
            new RowDef("Scroll Down", 0, InteractionType.SCROLL_DOWN)
        ))
    );

    // ── State ─────────────────────────────────────────────────────────────
    private int x, y, width, height;
    /**
     * The sentinel -1 makes render draw only the prompt and makes mouseClicked ignore clicks on
     * rows.
     */
    private int selectedKey = -1;          // -1 = nothing selected

    /**
     * openMacroBuilder does not clear openPicker, so both fields can be set at once; the modal is
     * then drawn above the picker and receives input events before it.
     */
    private ActionDropdown openPicker = null; // non-null while dropdown is open
    private MacroBuilderModal macroBuilderModal = null; // non-null while macro modal is open

    // ── Constants ─────────────────────────────────────────────────────────
    private static final int HEADER_H   = 24;
    /**
     * Vertical layout: a section takes SECTION_H + ROW_GAP, then ROW_H + ROW_GAP per row, then
     * SEC_GAP. A four-row section is 14+2+4*18+4 = 92 pixels, and the first row begins at y+24+16
     * = y+40.
     */
    private static final int SECTION_H  = 14;
    private static final int ROW_H      = 16;
    private static final int ROW_GAP    = 2;
    private static final int SEC_GAP    = 4;
    private static final int PAD        = 6;
    /**
     * Horizontal layout: the action button starts at x+PAD+LABEL_W+ARROW_W = x+92, and CLEAR_W is
     * reserved on its right only when the row is bound.
     */
    private static final int LABEL_W    = 76;
    private static final int ARROW_W    = 10;
    private static final int CLEAR_W    = 14;

    // ── Public API ────────────────────────────────────────────────────────

    public void setBounds(int x, int y, int width, int height) {
        // Bounds start at zero until this is called, and every coordinate in render and
        // mouseClicked is derived from them.
        this.x      = x;
        this.y      = y;
        this.width  = width;
        this.height = height;
    }

    /**
     * Selecting a different key discards the open action picker; selecting the same key again
     * keeps it open.
     */
    public void setSelectedKey(int keyCode) {
        if (selectedKey != keyCode) {
            selectedKey = keyCode;
            openPicker  = null;
        }
    }

    public int  getSelectedKey() { return selectedKey; }
    public int  getX()      { return x; }
    public int  getY()      { return y; }
    public int  getWidth()  { return width; }
    public int  getHeight() { return height; }

    // ── Rendering ─────────────────────────────────────────────────────────

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Panel background & border
        gfx.m_280509_(x,                y,                x + width, y + height,     0xFF14141C);
        // After the full-panel fill above, these four calls draw one-pixel strips along the top,
        // left, right and bottom edges to form the border.
        gfx.m_280509_(x,                y,                x + width, y + 1,          0xFF333340);
        gfx.m_280509_(x,                y,                x + 1,     y + height,     0xFF333340);
        gfx.m_280509_(x + width - 1,    y,                x + width, y + height,     0xFF333340);
        gfx.m_280509_(x,                y + height - 1,   x + width, y + height,     0xFF333340);

        // With no key selected the method returns before the overlay calls below, so no picker or
        // modal is drawn in this state.
        if (selectedKey == -1) {
            renderUnselectedState(gfx);
            return;
        }

        renderHeader(gfx);

        // Sections — iterate over a pre-merged list
        int curY = y + HEADER_H;
        // The registry may be null; every row then gets an empty Optional and shows "Unassigned".
        BindingRegistry bindings = KeyFlowMod.getActiveBindings();
        // Only the key equal to KEY_SCROLL_UP switches to the scroll rows; any other key uses the
        // tap, hold and modifier rows.
        List<Section> sections = selectedKey == InputDescriptor.KEY_SCROLL_UP ? SCROLL_SECTIONS : STANDARD_SECTIONS;
        for (Section section : sections) {
            // Section header bar
            gfx.m_280509_(x + PAD, curY, x + width - PAD, curY + SECTION_H, 0xFF181822);
            // The title's y offset (SECTION_H - 9) / 2 = 2 centres text 9 pixels high in the
            // 14-pixel bar; the rows use the same formula with ROW_H, giving an offset of 3.
            gfx.m_280056_(Minecraft.m_91087_().f_91062_,
                    section.title(), x + PAD + 4, curY + (SECTION_H - 9) / 2,
                    section.titleColor(), false);
            curY += SECTION_H + ROW_GAP;

            for (RowDef row : section.rows()) {
                // The descriptor is rebuilt and the binding looked up on every frame, so the rows
                // reflect registry changes made anywhere without any caching here.
                InputDescriptor desc = new InputDescriptor(
                        selectedKey, row.modifiers(), row.type());
                Optional<KeyBinding> binding =
                        bindings != null ? bindings.getBestBinding(desc) : Optional.empty();

                renderGestureRow(gfx, mouseX, mouseY, row.label(), desc, binding, curY);
                curY += ROW_H + ROW_GAP;
            }
            curY += SEC_GAP;
        }

        // Modal overlays (drawn last so they appear on top)
        if (openPicker != null) openPicker.render(gfx, mouseX, mouseY, partialTick);
        // The overlays are drawn after all rows so they cover them. The macro modal comes last so
        // it sits above the picker.
        if (macroBuilderModal != null) macroBuilderModal.render(gfx, mouseX, mouseY, partialTick);
    }

    private void openMacroBuilder(InputDescriptor desc) {
        // On save, the binding is written before sync so the claimer sees it, and the config is
        // saved afterwards. Both the save and cancel callbacks clear the modal field, which
        // returns input to the picker or the panel.
        macroBuilderModal = new MacroBuilderModal(
            KeyFlowMod.getActionRegistry(),
            savedMacroAction -> {
                // Save to binding immediately
                BindingRegistry bindings = KeyFlowMod.getActiveBindings();
                if (bindings != null) {
                    bindings.setBinding(new KeyBinding(desc, savedMacroAction));
                    VanillaKeybindClaimer.getInstance().sync(bindings);
                    ConfigSerializer.save(KeyFlowMod.getProfileManager());
                }
                macroBuilderModal = null;
            },
            () -> macroBuilderModal = null
        );
    }

    // ── Sub-renders ───────────────────────────────────────────────────────

    private void renderUnselectedState(GuiGraphics gfx) {
        Minecraft mc = Minecraft.m_91087_();
        String msg = "Click any key on the keyboard to configure its gestures";
        // Centring: with a panel width of 300 and text 250 wide, the text starts at x+25.
        int textW  = mc.f_91062_.m_92895_(msg);
        gfx.m_280056_(mc.f_91062_, msg,
                x + (width - textW) / 2,
                y + (height - 9) / 2,
                0xFF9999AA, false);
    }

    private void renderHeader(GuiGraphics gfx) {
        Minecraft mc = Minecraft.m_91087_();
        gfx.m_280509_(x, y, x + width, y + HEADER_H, 0xFF181824);
        gfx.m_280509_(x, y + HEADER_H - 1, x + width, y + HEADER_H, 0xFF333340);

        String title = "Gestures & Combos for " + glfwKeyName(selectedKey);
        gfx.m_280056_(mc.f_91062_, title, x + PAD, y + (HEADER_H - 9) / 2, 0xFFEEEEEE, false);
    }

    private void renderGestureRow(GuiGraphics gfx, int mouseX, int mouseY,
                                   String label, InputDescriptor desc,
                                   Optional<KeyBinding> binding, int rowY) {
        Minecraft mc = Minecraft.m_91087_();

        // A present binding that reports isUnbound is drawn and handled like an empty row, so it
        // gets no clear button.
        boolean isBound  = binding.isPresent() && !binding.get().isUnbound();
        int     clearW   = isBound ? CLEAR_W : 0;
        int     btnX     = x + PAD + LABEL_W + ARROW_W;
        // The button fills the space between the left columns and the right padding. For width 300
        // the button is 300-98 = 202 wide when unbound, or 188 wide when the clear button takes
        // 14.
        int     btnW     = width - PAD - LABEL_W - ARROW_W - clearW - PAD;
        // The hover test is half-open, so a pixel on the right or bottom edge belongs to the next
        // element.
        boolean hov      = mouseX >= btnX && mouseX < btnX + btnW
                        && mouseY >= rowY  && mouseY < rowY + ROW_H;

        // Gesture label (left)
        gfx.m_280056_(mc.f_91062_, label, x + PAD + 2, rowY + (ROW_H - 9) / 2, 0xFF9999AA, false);

        // → arrow
        gfx.m_280056_(mc.f_91062_, "→", x + PAD + LABEL_W + 1,
                rowY + (ROW_H - 9) / 2, 0xFF555566, false);

        // Action button
        int bg = isBound ? (hov ? 0xFF5B8DD9 : 0xFF3D6AAD)
                         : (hov ? 0xFF282835 : 0xFF1E1E28);
        gfx.m_280509_(btnX, rowY, btnX + btnW, rowY + ROW_H, bg);
        gfx.m_280509_(btnX, rowY, btnX + btnW, rowY + 1, hov ? 0x40FFFFFF : 0x20FFFFFF);

        String text = isBound ? binding.get().getAction().getDisplayName() : "Unassigned";
        // Truncate if too wide
        int textW = mc.f_91062_.m_92895_(text);
        // Text wider than the button minus 6 pixels is cut to btnW - 12 pixels and an ellipsis is
        // appended. This leaves room for the ellipsis and the 3-pixel left inset.
        if (textW > btnW - 6) {
            text = mc.f_91062_.m_92834_(text, btnW - 12) + "…";
        }
        int textClr = isBound ? 0xFFFFFFFF : (hov ? 0xFFAAAAAA : 0xFF666677);
        gfx.m_280056_(mc.f_91062_, text, btnX + 3, rowY + (ROW_H - 9) / 2, textClr, false);

        // Clear button ×
        if (isBound) {
            // The clear button sits 2 pixels right of the action button and spans CLEAR_W. With
            // width 300 it covers x+282 to x+296, which leaves 4 pixels before the right edge.
            int cx   = btnX + btnW + 2;
            boolean cHov = mouseX >= cx && mouseX < cx + CLEAR_W
                        && mouseY >= rowY && mouseY < rowY + ROW_H;
            gfx.m_280509_(cx, rowY, cx + CLEAR_W, rowY + ROW_H,
                    cHov ? 0xFF993333 : 0xFF442222);
            gfx.m_280056_(mc.f_91062_, "×",
                    cx + (CLEAR_W - mc.f_91062_.m_92895_("×")) / 2,
                    rowY + (ROW_H - 9) / 2,
                    cHov ? 0xFFFFFFFF : 0xFFAA8888, false);
        }
    }

    // ── Interaction ───────────────────────────────────────────────────────

    /**
     * @return {@code true} if the click was consumed.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        // Modals consume clicks first
        if (macroBuilderModal != null && macroBuilderModal.mouseClicked(mx, my, button)) return true;
        // The modal gets the click first, then the picker; a click that neither consumes falls
        // through to the rows. A click on a row can then replace the open picker.
        if (openPicker != null && openPicker.mouseClicked(mx, my, button))  return true;

        if (selectedKey == -1) return false;

        BindingRegistry bindings = KeyFlowMod.getActiveBindings();
        List<Section> sections = selectedKey == InputDescriptor.KEY_SCROLL_UP ? SCROLL_SECTIONS : STANDARD_SECTIONS;

        // This walk must advance curY exactly as render does, skipping each section header and
        // adding ROW_H + ROW_GAP per row and SEC_GAP per section. If the two drift apart, clicks
        // land on the wrong row.
        int curY = y + HEADER_H;
        for (Section section : sections) {
            curY += SECTION_H + ROW_GAP;
            for (RowDef row : section.rows()) {
                int rowY   = curY;
                int rowBot = rowY + ROW_H;

                // Only the row under the cursor is examined. Its bound state is recomputed so that
                // the hit areas match the widths render just drew.
                if (my >= rowY && my < rowBot) {
                    InputDescriptor desc = new InputDescriptor(selectedKey, row.modifiers(), row.type());
                    Optional<KeyBinding> binding =
                            bindings != null ? bindings.getBestBinding(desc) : Optional.empty();
                    boolean isBound = binding.isPresent() && !binding.get().isUnbound();

                    // Clear button
                    int clearW = isBound ? CLEAR_W : 0;
                    int btnX   = x + PAD + LABEL_W + ARROW_W;
                    int btnW   = width - PAD - LABEL_W - ARROW_W - clearW - PAD;

                    if (isBound) {
                        int cx = btnX + btnW + 2;
                        if (mx >= cx && mx < cx + CLEAR_W && my >= rowY && my < rowBot) {
                            if (bindings != null) {
                                // Clearing removes every binding for this descriptor, then resyncs
                                // the vanilla key claims and saves. The click is consumed even
                                // when the registry is null.
                                bindings.removeAll(desc);
                                VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
                                ConfigSerializer.save(KeyFlowMod.getProfileManager());
                            }
                            return true;
                        }
                    }

                    // Open action picker
                    if (mx >= btnX && mx < btnX + btnW) {
                        // The callbacks capture desc and bindings from this click. The selection
                        // callback therefore writes to the row that was clicked, even if the
                        // selected key changes while the picker is open.
                        openPicker = new ActionDropdown(
                                row.type(), selectedKey,
                                KeyFlowMod.getActionRegistry(),
                                action -> {
                                    if (bindings != null) {
                                        // Choosing NullAction clears the row in the same way as
                                        // the × button instead of storing a binding.
                                        if (action instanceof NullAction) {
                                            bindings.removeAll(desc);
                                        } else {
                                            // Inhibit duplicate vanilla mappings: if assigning a VanillaKeyAction,
                                            // ensure no other binding anywhere holds the same target vanilla keymap.
                                            if (action instanceof VanillaKeyAction vka) {
                                                // Before a vanilla key action is assigned, every
                                                // other binding that targets the same vanilla
                                                // mapping name is removed, so each vanilla mapping
                                                // is held by at most one binding.
                                                String targetMapping = vka.getTargetKeyMappingName();
                                                // The loop walks a snapshot copy, so removals made
                                                // inside the loop do not alter the collection being
                                                // iterated.
                                                for (KeyBinding existing : new ArrayList<>(bindings.getAllBindings())) {
                                                    if (existing.getAction() instanceof VanillaKeyAction existingVka) {
                                                        if (targetMapping.equals(existingVka.getTargetKeyMappingName())) {
                                                            bindings.remove(existing.getDescriptor(), existing.getAction().getId());
                                                        }
                                                    }
                                                }
                                            }
                                            // setBinding runs after the duplicate sweep. A binding
                                            // on this same descriptor with the same mapping is
                                            // therefore removed and then written fresh.
                                            bindings.setBinding(new KeyBinding(desc, action));
                                        }
                                        // Sync and save run for both removal and assignment, and
                                        // the picker closes whether or not the registry was
                                        // available.
                                        VanillaKeybindClaimer.getInstance().sync(KeyFlowMod.getActiveBindings());
                                        ConfigSerializer.save(KeyFlowMod.getProfileManager());
                                    }
                                    openPicker = null;
                                },
                                () -> openPicker = null,
                                () -> openMacroBuilder(desc)
                        );
                        return true;
                    }
                }
                // A click inside the row's vertical band but on the label or arrow area reaches
                // this step, so the scan moves on and the method finally returns false.
                curY += ROW_H + ROW_GAP;
            }
            curY += SEC_GAP;
        }
        // Clicks below the last row, or on no button, are left for the caller.
        return false;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key input goes only to the topmost overlay: the modal if it is open, otherwise the
        // picker. Its result is returned without trying the other overlay.
        if (macroBuilderModal != null)
            return macroBuilderModal.keyPressed(keyCode, scanCode, modifiers);
        if (openPicker != null)
            return openPicker.keyPressed(keyCode, scanCode, modifiers);
        return false;
    }

    public boolean charTyped(char ch, int modifiers) {
        if (macroBuilderModal != null)
            return macroBuilderModal.charTyped(ch, modifiers);
        if (openPicker != null)
            return openPicker.charTyped(ch, modifiers);
        return false;
    }

    /**
     * Scroll input goes only to the macro modal; the picker and the panel ignore it.
     */
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (macroBuilderModal != null)
            return macroBuilderModal.mouseScrolled(mx, my, delta);
        return false;
    }

    // ── Static helpers ────────────────────────────────────────────────────

    /**
     * Returns a human-readable display name for any of:
     * <ul>
     *   <li>Real keyboard keys (positive codes) via {@link InputConstants}</li>
     *   <li>Mouse buttons (negative codes, e.g. {@code -100} = Button 1)</li>
     *   <li>Scroll pseudo-key ({@code -10})</li>
     * </ul>
     */
    public static String glfwKeyName(int key) {
        // Scroll pseudo-key
        if (key == InputDescriptor.KEY_SCROLL_UP) return "Mouse Scroll";

        // Mouse buttons: -100 → Button 1, -101 → Button 2, ... -104 → Button 5
        if (key >= InputDescriptor.KEY_MOUSE_5 && key <= InputDescriptor.KEY_MOUSE_1) {
            // Mouse buttons map linearly: -100 gives -(-100) - 99 = 1 and -104 gives 5, per the
            // range bounded by KEY_MOUSE_5 and KEY_MOUSE_1.
            int button = -key - 99;
            return "Mouse Button " + button;
        }

        // Keyboard keys
        if (key < 0) return "Key " + key; // safety fallback
        // Any exception from the keyboard name lookup is swallowed, so an unknown key code falls
        // through to the generic "Key N" label.
        try {
            String name = InputConstants.Type.KEYSYM.m_84895_(key)
                    .m_84875_().getString();
            // A null or blank name also falls back to "Key " followed by the numeric code, so the
            // header never shows an empty key name.
            if (name != null && !name.isBlank()) return name;
        } catch (Exception ignored) {}
        return "Key " + key;
    }
}
