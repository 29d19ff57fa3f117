/*
 * Draws an on-screen keyboard with a mouse-button row, laid out from the static ROWS table and
 * tinted from the active gesture bindings that KeyFlowMod.getActiveBindings() returns. A clicked
 * cap's code goes to an IntConsumer: a GLFW constant for keys, or a negative code for the mouse
 * caps. computeKeyDimensions derives cap width, height and gap once, at construction. The render
 * override and the click override then walk ROWS with the same geometry, so the two loops must
 * stay in step. Per cap, renderKey picks colours from selection, search, heatmap, conflict and
 * binding state, and the hovered cap gets a tooltip listing vanilla controls and gestures.
 */
package dev.keyflow.client.gui.widget;

import com.mojang.blaze3d.platform.InputConstants;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.action.built_in.VanillaKeyAction;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.input.InputDescriptor;
import dev.keyflow.input.InteractionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Visual keyboard. Every key cap shows how many OmniKey gestures are bound to
 * it, glows on hover, and marks conflicts and combos. Mouse buttons M1-M5 and
 * scroll sit on the bottom row.
 *
 * <p>Clicking a key passes its GLFW code to {@link #onKeySelected}.
 *
 * <p>In heatmap mode cap brightness tracks how many gestures each key has
 * (0 = dormant, more opaque with more).
 */
public final class KeyboardWidget extends AbstractWidget {

    /**
     * One cap or gap in a row. colSpan is its width in key units, and a glfwKey of 0 marks an
     * invisible spacer that takes up room but is never drawn, hovered or clicked.
     */
    private record KeyDef(int glfwKey, String label, float colSpan) {
        public boolean isSpacer() { return glfwKey == 0; }
    }

    /**
     * Built once at class load as six rows, top to bottom, each read left to right. Both layout
     * walks index it by row, so list order sets each row's vertical position.
     */
    private static final List<List<KeyDef>> ROWS = buildRows();

    /**
     * Each row's total width, spacers included, is at most 23 units. For example, the digit row
     * has 13 single keys, a 2-wide Backspace, two half spacers and seven more single keys.
     * computeKeyDimensions budgets 23.25 columns for this.
     */
    private static List<List<KeyDef>> buildRows() {
        List<List<KeyDef>> rows = new ArrayList<>();
        // Function & nav row
        rows.add(List.of(
            new KeyDef(GLFW.GLFW_KEY_ESCAPE, "Esc", 1.0f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_F1, "F1", 1.0f), new KeyDef(GLFW.GLFW_KEY_F2, "F2", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_F3, "F3", 1.0f), new KeyDef(GLFW.GLFW_KEY_F4, "F4", 1.0f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_F5, "F5", 1.0f), new KeyDef(GLFW.GLFW_KEY_F6, "F6", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_F7, "F7", 1.0f), new KeyDef(GLFW.GLFW_KEY_F8, "F8", 1.0f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_F9, "F9", 1.0f), new KeyDef(GLFW.GLFW_KEY_F10, "F10", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_F11, "F11", 1.0f), new KeyDef(GLFW.GLFW_KEY_F12, "F12", 1.0f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_PRINT_SCREEN, "PrtSc", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_SCROLL_LOCK, "ScrLk", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_PAUSE, "Pause", 1.0f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_NUM_LOCK, "Num", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_KP_DIVIDE, "/", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_KP_MULTIPLY, "*", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_KP_SUBTRACT, "-", 1.0f)
        ));
        // Row 0
        rows.add(List.of(
            new KeyDef(GLFW.GLFW_KEY_GRAVE_ACCENT, "`", 1), new KeyDef(GLFW.GLFW_KEY_1, "1", 1), new KeyDef(GLFW.GLFW_KEY_2, "2", 1),
            new KeyDef(GLFW.GLFW_KEY_3, "3", 1), new KeyDef(GLFW.GLFW_KEY_4, "4", 1), new KeyDef(GLFW.GLFW_KEY_5, "5", 1),
            new KeyDef(GLFW.GLFW_KEY_6, "6", 1), new KeyDef(GLFW.GLFW_KEY_7, "7", 1), new KeyDef(GLFW.GLFW_KEY_8, "8", 1),
            new KeyDef(GLFW.GLFW_KEY_9, "9", 1), new KeyDef(GLFW.GLFW_KEY_0, "0", 1),
            new KeyDef(GLFW.GLFW_KEY_MINUS, "-", 1), new KeyDef(GLFW.GLFW_KEY_EQUAL, "=", 1),
            new KeyDef(GLFW.GLFW_KEY_BACKSPACE, "⌫", 2),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_INSERT, "Ins", 1), new KeyDef(GLFW.GLFW_KEY_HOME, "Home", 1), new KeyDef(GLFW.GLFW_KEY_PAGE_UP, "PgUp", 1),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_KP_7, "7", 1), new KeyDef(GLFW.GLFW_KEY_KP_8, "8", 1),
            new KeyDef(GLFW.GLFW_KEY_KP_9, "9", 1), new KeyDef(GLFW.GLFW_KEY_KP_ADD, "+", 1)
        ));
        // Row 1
        rows.add(List.of(
            new KeyDef(GLFW.GLFW_KEY_TAB, "Tab", 1.5f), new KeyDef(GLFW.GLFW_KEY_Q, "Q", 1), new KeyDef(GLFW.GLFW_KEY_W, "W", 1),
            new KeyDef(GLFW.GLFW_KEY_E, "E", 1), new KeyDef(GLFW.GLFW_KEY_R, "R", 1), new KeyDef(GLFW.GLFW_KEY_T, "T", 1),
            new KeyDef(GLFW.GLFW_KEY_Y, "Y", 1), new KeyDef(GLFW.GLFW_KEY_U, "U", 1), new KeyDef(GLFW.GLFW_KEY_I, "I", 1),
            new KeyDef(GLFW.GLFW_KEY_O, "O", 1), new KeyDef(GLFW.GLFW_KEY_P, "P", 1),
            new KeyDef(GLFW.GLFW_KEY_LEFT_BRACKET, "[", 1), new KeyDef(GLFW.GLFW_KEY_RIGHT_BRACKET, "]", 1),
            new KeyDef(GLFW.GLFW_KEY_BACKSLASH, "\\", 1.5f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_DELETE, "Del", 1), new KeyDef(GLFW.GLFW_KEY_END, "End", 1), new KeyDef(GLFW.GLFW_KEY_PAGE_DOWN, "PgDn", 1),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_KP_4, "4", 1), new KeyDef(GLFW.GLFW_KEY_KP_5, "5", 1),
            new KeyDef(GLFW.GLFW_KEY_KP_6, "6", 1), new KeyDef(0, "", 1.0f)
        ));
        // Row 2
        rows.add(List.of(
            new KeyDef(GLFW.GLFW_KEY_CAPS_LOCK, "Caps", 1.75f), new KeyDef(GLFW.GLFW_KEY_A, "A", 1), new KeyDef(GLFW.GLFW_KEY_S, "S", 1),
            new KeyDef(GLFW.GLFW_KEY_D, "D", 1), new KeyDef(GLFW.GLFW_KEY_F, "F", 1), new KeyDef(GLFW.GLFW_KEY_G, "G", 1),
            new KeyDef(GLFW.GLFW_KEY_H, "H", 1), new KeyDef(GLFW.GLFW_KEY_J, "J", 1), new KeyDef(GLFW.GLFW_KEY_K, "K", 1),
            new KeyDef(GLFW.GLFW_KEY_L, "L", 1), new KeyDef(GLFW.GLFW_KEY_SEMICOLON, ";", 1), new KeyDef(GLFW.GLFW_KEY_APOSTROPHE, "'", 1),
            new KeyDef(GLFW.GLFW_KEY_ENTER, "Enter", 2.25f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(0, "", 1.0f),
            new KeyDef(GLFW.GLFW_KEY_UP, "▲", 1),
            new KeyDef(0, "", 1.0f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_KP_1, "1", 1), new KeyDef(GLFW.GLFW_KEY_KP_2, "2", 1),
            new KeyDef(GLFW.GLFW_KEY_KP_3, "3", 1), new KeyDef(GLFW.GLFW_KEY_KP_ENTER, "Enter", 1)
        ));
        // Row 3
        rows.add(List.of(
            new KeyDef(GLFW.GLFW_KEY_LEFT_SHIFT, "Shift", 2.25f), new KeyDef(GLFW.GLFW_KEY_Z, "Z", 1), new KeyDef(GLFW.GLFW_KEY_X, "X", 1),
            new KeyDef(GLFW.GLFW_KEY_C, "C", 1), new KeyDef(GLFW.GLFW_KEY_V, "V", 1), new KeyDef(GLFW.GLFW_KEY_B, "B", 1),
            new KeyDef(GLFW.GLFW_KEY_N, "N", 1), new KeyDef(GLFW.GLFW_KEY_M, "M", 1), new KeyDef(GLFW.GLFW_KEY_COMMA, ",", 1),
            new KeyDef(GLFW.GLFW_KEY_PERIOD, ".", 1), new KeyDef(GLFW.GLFW_KEY_SLASH, "/", 1),
            new KeyDef(GLFW.GLFW_KEY_RIGHT_SHIFT, "Shift", 2.75f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_LEFT, "◄", 1), new KeyDef(GLFW.GLFW_KEY_DOWN, "▼", 1), new KeyDef(GLFW.GLFW_KEY_RIGHT, "►", 1),
            new KeyDef(0, "", 0.5f),
            new KeyDef(GLFW.GLFW_KEY_KP_0, "0", 2.0f), new KeyDef(GLFW.GLFW_KEY_KP_DECIMAL, ".", 1),
            new KeyDef(0, "", 1.0f)
        ));
        // Row 4
        rows.add(List.of(
            new KeyDef(GLFW.GLFW_KEY_LEFT_CONTROL, "Ctrl", 1.25f), new KeyDef(GLFW.GLFW_KEY_LEFT_SUPER, "Win", 1.25f),
            new KeyDef(GLFW.GLFW_KEY_LEFT_ALT, "Alt", 1.25f),
            new KeyDef(GLFW.GLFW_KEY_SPACE, "Space", 6.25f),
            new KeyDef(GLFW.GLFW_KEY_RIGHT_ALT, "Alt", 1.25f), new KeyDef(GLFW.GLFW_KEY_RIGHT_SUPER, "Win", 1.25f),
            new KeyDef(GLFW.GLFW_KEY_RIGHT_CONTROL, "Ctrl", 1.5f),
            new KeyDef(0, "", 0.5f),
            new KeyDef(InputDescriptor.KEY_MOUSE_1, "M1 (L)", 1.5f), new KeyDef(InputDescriptor.KEY_MOUSE_2, "M2 (R)", 1.5f), new KeyDef(0, "", 0.5f), new KeyDef(InputDescriptor.KEY_MOUSE_3, "M3", 1.0f),
            new KeyDef(InputDescriptor.KEY_MOUSE_4, "M4", 1.0f), new KeyDef(InputDescriptor.KEY_MOUSE_5, "M5", 1.0f), new KeyDef(InputDescriptor.KEY_SCROLL_UP, "▲ Scroll", 1.0f)
        ));
        // The outer list is mutable, but the class only ever reads it after this returns.
        return rows;
    }

    /**
     * Defaults to never open. While it reports true, renderKey treats no cap as hovered and no
     * tooltip is drawn.
     */
    private BooleanSupplier isModalOpen = () -> false;
    /**
     * Receives the code of a clicked cap. It is set once in the constructor and never replaced.
     */
    private final IntConsumer onKeySelected;

    /** The key currently selected (-1 = none). */
    private int selectedKey = -1;
    /** The key the search is currently targeting (0 = none). */
    private int highlightedSearchKey = 0;

    /**
     * renderKey reads this flag on every frame, so toggling it shows on the next draw without any
     * rebuild.
     */
    public void setHeatMapMode(boolean enabled) { this.heatMapMode = enabled; }
    public boolean isHeatMapMode() { return heatMapMode; }
    /**
     * Passing 0 clears the target. Spacers carry 0, but renderKey returns for them before this
     * comparison, so no cap lights up.
     */
    public void setHighlightedSearchKey(int keyCode) { this.highlightedSearchKey = keyCode; }

    private boolean heatMapMode = false;

    /**
     * Cap width, cap height and the gap between caps, in screen units. The same gap also separates
     * the rows.
     */
    private float keyW, keyH, keyGap;

    /**
     * Dimensions are computed only here, so the layout follows the size passed in.
     * computeKeyDimensions runs after super so that the size it reads is already set.
     */
    public KeyboardWidget(int x, int y, int width, int height, IntConsumer onKeySelected) {
        super(x, y, width, height, Component.m_237119_());
        this.onKeySelected = onKeySelected;
        computeKeyDimensions();
    }

    /**
     * A null supplier is ignored, and the previous one (initially always false) stays in place.
     */
    public void setModalOpenSupplier(BooleanSupplier supplier) {
        if (supplier != null) {
            this.isModalOpen = supplier;
        }
    }

    /**
     * Splits m_5711_() into 23.25 cap widths plus 23 gaps of 0.08 cap width each. Then it splits
     * m_93694_() into six rows with five gaps between them.
     */
    private void computeKeyDimensions() {
        float maxCols = 23.25f;
        float gapRatio = 0.08f;
        int totalGaps = 23;
        // For example, 500 gives keyW = 500 / (23.25 + 1.84) ≈ 19.93 and keyGap ≈ 1.59.
        keyW = m_5711_() / (maxCols + totalGaps * gapRatio);
        keyGap = keyW * gapRatio;
        // Continuing that example with a height of 120: (120 − 5 × 1.59) / 6 ≈ 18.67 per row.
        keyH = (m_93694_() - (ROWS.size() - 1) * keyGap) / ROWS.size();
    }

    /** The key drawn as selected (-1 = none). */
    public void setSelectedKey(int keyCode) { this.selectedKey = keyCode; }

    /* Dynamic Content Tooltips */
    private int hoveredGlfwKey = -1;
    /**
     * On by default. Even when it is off, hoveredGlfwKey is still updated every frame.
     */
    private boolean tooltips = true;

    /** The GLFW key the cursor sits over (set during render), or -1 if none. */
    public int getHoveredKey() { return hoveredGlfwKey; }
    public void setTooltipsEnabled(boolean enabled) { this.tooltips = enabled; }

    /** Display label for a GLFW key, or null when it is not on this board. */
    public static String labelFor(int glfwKey) {
        // Scans linearly in row order, and the first match wins. Spacers are skipped, so 0 returns
        // null, while a mouse code such as -100 returns its cap's label. Labels are not unique
        // ("Enter" appears twice), but codes are.
        for (List<KeyDef> row : ROWS) {
            for (KeyDef k : row) if (!k.isSpacer() && k.glfwKey() == glfwKey) return k.label();
        }
        return null;
    }

    /**
     * Walks every row and cap, drawing each through renderKey and recording the hovered one. The
     * tooltip comes last so that it sits above all the caps.
     */
    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Fetched once per frame and passed to every cap and to the tooltip. It may be null, and
        // both renderKey and renderKeyTooltip check for that before reading bindings.
        BindingRegistry activeBindings = KeyFlowMod.getActiveBindings();
        KeyDef hoveredKey = null;
        for (int row = 0; row < ROWS.size(); row++) {
            List<KeyDef> keys = ROWS.get(row);
            // Rows stack downward from m_252907_(), each one keyH plus one keyGap below the last.
            float rowY = m_252907_() + row * (keyH + keyGap);
            float curX = m_252754_();

            for (KeyDef key : keys) {
                // A wide cap also swallows the gaps it spans. With keyW 20 and gap 1.6, Backspace
                // (2 units) is 2 × 20 + 1 × 1.6 = 41.6.
                float kw = key.colSpan() * keyW + (key.colSpan() - 1) * keyGap;
                boolean hovered = renderKey(gfx, key, curX, rowY, kw, mouseX, mouseY, activeBindings);
                // Caps never overlap, so at most one cap reports a hover.
                if (hovered) hoveredKey = key;
                // Spacers return false from renderKey but still advance curX here, which keeps
                // every following cap in position.
                curX += kw + keyGap;
            }
        }
        // Becomes -1 when nothing is hovered, including while a modal is open, because renderKey
        // then reports no hover at all.
        this.hoveredGlfwKey = hoveredKey != null ? hoveredKey.glfwKey() : -1;

        /* Tooltip for the hovered key, unless tooltips are off or a modal is open. */
        if (tooltips && hoveredKey != null && !isModalOpen.getAsBoolean())
            renderKeyTooltip(gfx, hoveredKey, mouseX, mouseY, activeBindings);
    }

    /**
     * Heatmap mode: the fill a key earns from how many gestures are bound to
     * it. Unbound keys stay faint glass; bound keys grow more opaque blue with
     * each gesture.
     */
    private static int heatFill(int count) {
        // A count of 0 or less gives the same faint fill as an unbound cap in normal mode.
        if (count <= 0) return 0x0AFFFFFF;                 // unbound  - subtle glass
        // Opacity starts at 0.14 for one gesture and rises 0.13 for each extra one. Three gestures
        // give 0.40 and five give 0.66; from six (0.79) it is capped at 0.75.
        float t = Math.min(0.75f, 0.14f + 0.13f * (count - 1));
        return Ui.alpha(0xFF4F8BFF, t);                    // bound    - accent, brighter per gesture
    }

    /**
     * Draws one cap at (x, y), kw wide and keyH tall, and returns whether the cursor is over it.
     * Spacers draw nothing and return false.
     */
    private boolean renderKey(GuiGraphics gfx, KeyDef key, float x, float y, float kw, int mouseX, int mouseY, BindingRegistry bindings) {
        if (key.isSpacer()) return false;

        // While selectedKey is -1, this never matches, because no cap uses that code.
        boolean isSelected = (key.glfwKey() == selectedKey);
        // The bounds are half-open, so a point on the shared edge of two rectangles belongs to
        // only one of them.
        boolean isHovered = !isModalOpen.getAsBoolean() && m_5953_(mouseX, mouseY) && mouseX >= x && mouseX < x + kw && mouseY >= y && mouseY < y + keyH;

        /* OmniKey binding data: which of OUR gestures' keys are involved (combos
         * span several), conflicts, and a binding count for the badge. */
        List<KeyBinding> keyflowBindings = bindings != null
            ? bindings.getAllBindings().stream()
                .filter(b -> b.getDescriptor().involves(key.glfwKey())
                          && !b.isUnbound())
                .toList()
            : List.of();
        // True when at least one bound gesture involves this key, whether alone or as part of a
        // combo.
        boolean hasCustom   = !keyflowBindings.isEmpty();
        // The conflicted-key set is rebuilt from the whole registry for every cap on every frame.
        boolean hasConflict = dev.keyflow.binding.ConflictDetector
            .conflictedKeys(bindings).contains(key.glfwKey());
        // True if any gesture touching this key is a combo, even when the key is only one part of
        // it.
        boolean inCombo     = keyflowBindings.stream()
            .anyMatch(b -> b.getDescriptor().isCombo());
        boolean searched    = (key.glfwKey() == highlightedSearchKey);
        // Counts every bound gesture that involves this key. This count drives the badge.
        int bindCount       = keyflowBindings.size();

        /* Eased 0..1 hover progress per key. */
        float t = Motion.hover("kb#" + key.glfwKey() + "#" + key.colSpan(), isHovered);

        /* ── Cap shape & body state. Selection and search get the accent
         *    treatment; everything else shows binding state. */
        float r = Math.min(5f, Math.min(kw, keyH) * 0.22f);
        // Colour precedence runs from the top: selection or search target, then heatmap, then
        // conflict, then plain binding, then idle. Only the first branch that applies sets the
        // colours.
        int cap, edge, letter;
        if (isSelected || searched) {
            cap    = 0x4D4F8BFF;        // accent fill 30%
            edge   = 0xFF6FA0FF;        // accent border
            letter = 0xFFFFFFFF;
        } else if (heatMapMode) {
            /* Heatmap: brightness is a function of gesture density only. */
            int count = dev.keyflow.binding.ConflictDetector.getBindingCountForKey(key.glfwKey(), bindings);
            // The fill comes from ConflictDetector's count, while the letter colour below uses
            // hasCustom from this method's own filter.
            cap    = heatFill(count);
            edge   = 0x14FFFFFF;        // faint white border
            letter = hasCustom ? 0xFFFFFFFF : 0xFF8A92A3;
        } else if (hasConflict) {
            /* Conflicting key wins over the plain "has binding" treatment. */
            cap    = 0x1FFFB020;        // conflict amber 12%
            edge   = 0x59FFB020;        // conflict amber 35%
            letter = 0xFFFFD08A;
        } else if (hasCustom) {
            // Interpolates by the eased t, so the tint fades smoothly between its idle and hovered
            // shades instead of switching.
            cap    = Ui.lerp(0x1F4F8BFF, 0x334F8BFF, t);   // accent tint
            edge   = 0x594F8BFF;
            letter = 0xFFE8ECF4;
        } else {
            cap    = Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t);
            edge   = 0x14FFFFFF;        // faint white border
            letter = Ui.lerp(0xFF8A92A3, 0xFFA9B1C2, t);
        }

        /* Selected, conflicting and heatmap keys get a white lift on hover,
         * faded in by the eased t. */
        if (t > 0f && (isSelected || hasConflict || heatMapMode))
            cap = Ui.lerp(cap, Ui.alpha(0xFFFFFFFF, 0.12f), t * 0.5f);

        // The body is drawn first so that the badge, combo icon and label all paint on top of it.
        Ui.glass(gfx, x, y, kw, keyH, r, cap, edge);

        /* ── Size awareness: badges and labels grow with the key height
         *    (between 1.0 and 1.6), and badges only draw on large enough keys. */
        float grow = Math.max(1f, Math.min(1.6f, keyH / 20f));
        // For example, a keyH of 18.67 gives grow 1.0 and a keyH of 28 gives 1.4. Caps under 13
        // units in either direction get no badge or icon.
        boolean room = keyH >= 13f && kw >= 13f;   // enough pixels to spend on badges

        /* ── Binding count badge (top-right) */
        if (bindCount > 1 && room) {
            // Only counts above one are shown, so a key with a single gesture carries no number.
            String badge = String.valueOf(bindCount);
            float bs = 0.60f * grow;
            gfx.m_280168_().m_85836_();
            // Right-aligns the badge: its scaled text width plus a 2 × grow margin is subtracted
            // from the cap's right edge, and it sits 1.5 × grow below the top.
            gfx.m_280168_().m_252880_(x + kw - Ui.width(badge) * bs - 2f * grow, y + 1.5f * grow, 0);
            gfx.m_280168_().m_85841_(bs, bs, 1f);
            Ui.textBold(gfx, badge, 0, 0, isSelected ? 0xFFFFFFFF : 0xFF9DBCFF);
            gfx.m_280168_().m_85849_();
        }

        /* ── Combo indicator (bottom-right, chain icon) — only on room */
        if (inCombo && room) {
            // The icon is 30% of keyH, clamped between 4 and 6 × grow. A keyH of 18.67 with grow
            // 1.0 gives 5.6.
            float is = Math.max(4f, Math.min(6f * grow, keyH * 0.3f));
            Ui.icon(gfx, Ui.Icon.LINK, x + kw - is - 1.5f * grow, y + keyH - is - 1.5f * grow, is, 0xFF9DBCFF);
        }

        /* ── Key label - scales up from the small base, shrinking only when it
         *    would spill into neighbours or the key is genuinely tiny. */
        String label = key.label();
        int labelW = Ui.width(label);
        // A label that overflows kw − 4 is shrunk to fit, but never below 0.5. For example, a
        // 28-wide label on a 19.93 cap gives 15.93 / 28 ≈ 0.57. Otherwise the label scales by
        // grow.
        float scale = (labelW * grow > kw - 4f) ? Math.max(0.5f, (kw - 4f) / labelW) : grow;
        // Very short caps cap the scale again: a keyH of 10 allows at most (10 − 2) / 9 ≈ 0.89.
        if (keyH < 12f) scale = Math.min(scale, Math.max(0.5f, (keyH - 2f) / 9f));
        // Centres the scaled label horizontally. The next line centres it vertically, treating the
        // label as 8 units tall before scaling.
        float tx = x + (kw - labelW * scale) / 2f;
        float ty = y + (keyH - 8f * scale) / 2f;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(tx, ty, 0);
        gfx.m_280168_().m_85841_(scale, scale, 1f);
        Ui.text(gfx, label, 0, 0, letter);
        gfx.m_280168_().m_85849_();

        // This is the same hover test that coloured the cap, so the tooltip and the highlight
        // always agree.
        return isHovered;
    }
    private static String getGestureMini(InteractionType t) {
        return switch (t) {
            case SINGLE_TAP -> "1x";
            case DOUBLE_TAP -> "2x";
            case TRIPLE_TAP -> "3x";
            case QUAD_TAP   -> "4x";
            case HOLD_SHORT     -> "H";
            case HOLD_MEDIUM    -> "HH";
            case HOLD_LONG      -> "HHH";
            case HOLD_VERY_LONG -> "4H";
            case RELEASE    -> "Rel";
            case SCROLL_UP  -> "▲"; 
            case SCROLL_DOWN -> "▼"; 
            case COMBO      -> "+";
            default         -> "?";
        };
    }

    /**
     * Context summary for the key: the vanilla controls on it and the
     * gestures bound to it on the active profile.
     */
    private void renderKeyTooltip(GuiGraphics gfx, KeyDef key, int mouseX, int mouseY, BindingRegistry bindings) {
        // The first line names the cap. Vanilla controls come next, then this profile's gestures.
        List<String> lines = new ArrayList<>();
        lines.add("Key " + key.label());

        /* Native Minecraft bindings */
        List<net.minecraft.client.KeyMapping> vanillaNative = getAllNativeMappings(key.glfwKey());
        // Two or more vanilla controls get a header and one indented line each; a single control
        // gets one summary line.
        if (vanillaNative.size() > 1) {
            lines.add("Shared by " + vanillaNative.size() + " controls:");
            for (net.minecraft.client.KeyMapping km : vanillaNative) {
                lines.add("  " + Component.m_237115_(km.m_90860_()).getString() +
                          (isManagedByKeyFlow(km.m_90860_()) ? " (managed)" : ""));
            }
        } else if (!vanillaNative.isEmpty()) {
            // Fetches the one vanilla control directly by index, since the size check above
            // guarantees it is the only entry.
            lines.add("Minecraft: " + Component.m_237115_(vanillaNative.get(0).m_90860_()).getString());
        }

        /* KeyFlow Interaction Bindings Breakdown */
        if (bindings != null) {
            // Uses the same filter as renderKey, so the gestures listed here match the badge
            // count.
            List<KeyBinding> keyBindings = bindings.getAllBindings().stream()
                .filter(b -> b.getDescriptor().involves(key.glfwKey())
                          && !b.isUnbound())
                .toList();
            for (KeyBinding kb : keyBindings) {
                lines.add(dev.keyflow.binding.VanillaKeybindClaimer.formatGestureLabel(kb.getDescriptor())
                    + "  →  " + kb.getAction().getDisplayName());
            }
            // The placeholder appears only when there are no gestures and at most one vanilla
            // control. When bindings is null, the whole gesture section is skipped.
            if (keyBindings.isEmpty() && vanillaNative.size() <= 1)
                lines.add("No OmniKey bindings");
        }
        Ui.tooltip(gfx, lines, mouseX, mouseY);
    }

    /** Whether an active binding's {@link VanillaKeyAction} targets the given Minecraft control. */
    private static boolean isManagedByKeyFlow(String mappingName) {
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        if (reg == null || mappingName == null) return false;
        return reg.getAllBindings().stream().anyMatch(b -> {
            if (b.isUnbound()) return false; // unbound slot — not an active gesture
            // Only VanillaKeyAction bindings count, and they match by exact mapping name.
            return b.getAction() instanceof VanillaKeyAction vka
                    && mappingName.equals(vka.getTargetKeyMappingName());
        });
    }

    /** All bound native Minecraft controls on a key; mouse button n maps to key code -100 - n. */
    private static List<net.minecraft.client.KeyMapping> getAllNativeMappings(int glfwKey) {
        Minecraft mc = Minecraft.m_91087_();
        List<net.minecraft.client.KeyMapping> list = new ArrayList<>();
        // Returns an empty list when the client or the fields it walks are unavailable, so the
        // tooltip simply shows no vanilla lines.
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return list;
        for (net.minecraft.client.KeyMapping km : mc.f_91066_.f_92059_) {
            if (km.m_90862_()) continue;
            InputConstants.Key k = km.getKey();
            if (k == null || k == InputConstants.f_84822_) continue;
            boolean matches = false;
            // Keyboard mappings compare their code directly. Mouse mappings are shifted into the
            // negative range, so button code 2 becomes -102, the M3 cap. Other input types never
            // match.
            if (k.m_84868_() == InputConstants.Type.KEYSYM) matches = (k.m_84873_() == glfwKey);
            else if (k.m_84868_() == InputConstants.Type.MOUSE)
                matches = ((-100 - k.m_84873_()) == glfwKey);
            // Keeps every match in the order it was found, so one key can list several controls.
            if (matches) list.add(km);
        }
        return list;
    }
    private static String getNativeBindingName(int glfwKey) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91066_ != null && mc.f_91066_.f_92059_ != null) {
            for (net.minecraft.client.KeyMapping km : mc.f_91066_.f_92059_)
                if (!km.m_90862_() && km.getKey().m_84873_() == glfwKey) return Component.m_237115_(km.m_90860_()).getString();
        }
        return null;
    }

    private boolean hasAnyBinding(int glfwKey, BindingRegistry bindings) {
        return bindings.getAllBindings().stream()
            .anyMatch(b -> b.getDescriptor().involves(glfwKey)
                        && !b.isUnbound());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Returns early for points outside the widget, before the per-cap walk.
        if (!m_5953_(mouseX, mouseY)) return false;
        for (int row = 0; row < ROWS.size(); row++) {
            List<KeyDef> keys = ROWS.get(row);
            float rowY = m_252907_() + row * (keyH + keyGap);
            float curX = m_252754_();

            for (KeyDef key : keys) {
                // Uses the same width formula and stepping as the render override, so a click
                // lands on exactly the cap drawn under it.
                float kw = key.colSpan() * keyW + (key.colSpan() - 1) * keyGap;
                if (!key.isSpacer() && mouseX >= curX && mouseX < curX + kw
                        && mouseY >= rowY && mouseY < rowY + keyH) {
                    // button is never read, so any mouse button selects the cap. Returning true
                    // marks the event as handled.
                    onKeySelected.accept(key.glfwKey());
                    return true;
                }
                curX += kw + keyGap;
            }
        }
        // A click on a spacer or a gap returns false, so the event is not consumed.
        return false;
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        // Forwards the narration output unchanged to the inherited m_168802_.
        m_168802_(narrationElementOutput);
    }
}
