/*
 * Builds the pinned-keys HUD panel in three steps that callers run in order on the same list:
 * rows() turns each live pin in the registry into a gesture/action text pair, layout() measures
 * that list against the screen size and settings to produce a Box, and render() draws the list
 * inside that Box. The Box carries the scale and column width that render() needs.
 */
package dev.keyflow.hud;

import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.KeyFlowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.GuiGraphics;

/**
 * "Pinned" overlay: lists the live pinned gestures and their actions in a
 * corner of the gameplay HUD.
 *
 * <p>Position and size come from
 * {@link dev.keyflow.config.KeyFlowSettings}.
 */
public final class PinnedKeysPanel {

    /** Hard cap on listed rows; the rest collapse into a “+ N more” line. */
    public static final int MAX_ROWS = 12;
    /** Fixed margin (gui px) from the screen edges. */
    public static final int MARGIN = 4;
    private static final int PAD = 6;
    private static final int ROW_H = 10;
    private static final int GAP = 8;

    private PinnedKeysPanel() {}

    /** One listed pin: its formatted gesture and its action label. */
    public record Row(String gesture, String action) {}

    /** Resolved panel geometry in screen pixels. */
    public record Box(float x, float y, float w, float h, float scale,
                      int gestureW, int shown, int more) {}

    /** Current rows from the live pins. */
    public static List<Row> rows(BindingRegistry reg) {
        List<Row> out = new ArrayList<>();
        // A null registry yields an empty list rather than an error.
        if (reg == null) return out;
        for (BindingRegistry.Pin pin : reg.livePins()) {
            KeyBinding b = reg.bindingFor(pin);
            String label = b.getLabel();
            // A null or blank custom label falls back to the action's display name.
            String action = (label == null || label.isBlank())
                    ? b.getAction().getDisplayName() : label;
            out.add(new Row(
                    VanillaKeybindClaimer.formatGestureLabel(pin.descriptor()),
                    action));
        }
        return out;
    }

    /** Pure layout used by the renderer. */
    public static Box layout(List<Row> rows, int sw, int sh, KeyFlowSettings settings) {
        // Measures text with Ui::width; the overload below lets a caller supply a different
        // measure.
        return layout(rows, sw, sh, settings, Ui::width);
    }

    public static Box layout(List<Row> rows, int sw, int sh, KeyFlowSettings settings,
                             ToIntFunction<String> width) {
        float scale = settings.getPinnedSize().scale;
        // With 15 rows, shown is 12 and more is 3, so a "+ 3 more" line is added.
        int shown = Math.min(rows.size(), MAX_ROWS);
        int more = rows.size() - shown;
        int gw = 0, aw = 0;
        for (int i = 0; i < shown; i++) {
            gw = Math.max(gw, width.applyAsInt(rows.get(i).gesture()));
            aw = Math.max(aw, width.applyAsInt(rows.get(i).action()));
        }
        // Widths here are in unscaled units, so the screen width is divided by scale; with sw 960
        // and scale 2 the cap is 160, but it never drops below 80.
        int maxInner = Math.max(80, (int) (sw / scale / 3f));
        // The gesture column is capped at half the cap, so long gestures cannot crowd out the
        // action text.
        gw = Math.min(gw, maxInner / 2);
        int inner = Math.min(maxInner, gw + GAP + aw);
        // The "more" line may widen the panel past maxInner so that it is never clipped.
        if (more > 0) inner = Math.max(inner, width.applyAsInt(moreLabel(more)));
        float w = (inner + 2 * PAD) * scale;
        // Three rows, no overflow, scale 1: 12 + 30 - 2 = 40 px tall.
        float h = (2 * PAD + (shown + (more > 0 ? 1 : 0)) * ROW_H - 2) * scale;

        // A pinnedX of 0 puts the left edge at MARGIN, and 1 puts the right edge MARGIN from the
        // screen edge. Math.max keeps x at MARGIN when the panel is wider than the screen.
        float x = MARGIN + settings.getPinnedX() * Math.max(0, sw - w - 2 * MARGIN);
        float y = MARGIN + settings.getPinnedY() * Math.max(0, sh - h - 2 * MARGIN);
        return new Box(x, y, w, h, scale, gw, shown, more);
    }

    /** Draws the given rows inside the resolved box. */
    public static void render(GuiGraphics g, List<Row> rows, Box box, float opacity) {
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(box.x(), box.y(), 0);
        g.m_280168_().m_85841_(box.scale(), box.scale(), 1f);
        // The box holds scaled pixels; dividing by scale recovers the unscaled units that the
        // layout was measured in.
        float w = box.w() / box.scale();
        float h = box.h() / box.scale();
        // The background is skipped entirely at near-zero opacity, but the text is still drawn.
        if (opacity > 0.01f) {
            Ui.glass(g, 0, 0, w, h, 8, Ui.alpha(0xD9161922, opacity), Ui.alpha(0x26FFFFFF, opacity));
        }
        // The action column starts after the capped gesture column and the gap, and takes the
        // remaining inner width.
        int actionX = PAD + box.gestureW() + GAP;
        int actionW = (int) (w - actionX - PAD);
        for (int i = 0; i < box.shown(); i++) {
            float ry = PAD + i * ROW_H;
            Ui.textFit(g, rows.get(i).gesture(), PAD, ry, box.gestureW() + 1, 0xFFC9D8FF, false);
            Ui.textFit(g, rows.get(i).action(), actionX, ry, actionW, 0xFFE8ECF4, false);
        }
        // The overflow line sits in the row slot just below the last shown row.
        if (box.more() > 0) {
            Ui.text(g, moreLabel(box.more()), PAD, PAD + box.shown() * ROW_H, 0xFF8A92A3);
        }
        g.m_280168_().m_85849_();
    }

    private static String moreLabel(int more) {
        return "+ " + more + " more";
    }
}
