/*
 * Lets the user reposition and tune the pinned-keys panel. Each render lays the panel out from
 * KeyFlowSettings, draws it with snap guides and a selection ring, then draws a control card and
 * records every clickable region as a Hit. Mouse handlers read those Hits, box and the card bounds
 * from the last frame: a press starts a panel drag, starts an opacity-slider drag or runs a Hit,
 * and the drag handler turns the cursor into a normalised position stored in the settings. Input
 * therefore depends on at least one render having run. Closing saves the profile configuration
 * through ConfigSerializer.
 */
package dev.keyflow.client.gui;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.binding.BindingRegistry;
import dev.keyflow.binding.KeyBinding;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.hud.PinnedKeysPanel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Moves the pinned keys panel on screen. The panel is drawn as it renders in play and is dragged directly, snapping
 * to the screen edges and centre; a separate card holds its controls: on/off, size, background opacity, reset
 * position, the pins of the active profile, and Done.
 */
public final class PinnedKeysScreen extends Screen {

    /** Snap range in GUI pixels. */
    private static final int SNAP = 6;

    /**
     * PIN_ROWS_SHOWN caps the visible pin rows; any further pins are reached by scrolling over the
     * card.
     */
    private static final int CARD_W = 250, PAD = 10, PIN_ROW_H = 14, PIN_ROWS_SHOWN = 6;
    /**
     * Index i here is paired with PinnedSize.values()[i] for both drawing and hit creation, so the
     * order must match the enum's declaration order.
     */
    private static final String[] SIZES = {"Small", "Medium", "Large"};

    /**
     * A clickable rectangle plus what it runs; the list is rebuilt every frame, so hit tests
     * always use the current layout.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {}

    private final Screen parent;
    /**
     * Filled in draw order during render; clicks scan it from the end, so a control drawn later
     * wins where regions overlap.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Layout from the latest render; null before the first frame, which the press and drag
     * handlers check.
     */
    private PinnedKeysPanel.Box box;
    private boolean dragging;
    /**
     * Cursor offset inside the panel at grab time, so the panel keeps its grab point instead of
     * jumping its corner to the cursor.
     */
    private float grabX, grabY;
    /** Snap guideline x/y in px, or -1 when not snapped on that axis. */
    private float guideX = -1, guideY = -1;
    /** Dragging the background-opacity track on the card. */
    private boolean draggingOpacity;
    /**
     * Track origin and width of the opacity slider from the last render, used to map a cursor x to
     * an opacity.
     */
    private float opacityX, opacityW;

    /**
     * cardX and cardY are only recomputed while the panel is not being dragged.
     */
    private float cardX, cardY, cardH;
    /** First visible pin row when the list scrolls. */
    private int pinScroll;

    /**
     * Holds the tooltip of the last hovered element processed this frame, or null for none.
     */
    private List<String> tooltip;

    public PinnedKeysScreen(Screen parent) {
        super(Component.m_237113_("Move pinned keys"));
        this.parent = parent;
    }

    private static KeyFlowSettings settings() {
        return KeyFlowSettings.getInstance();
    }

    /** The panel's own rows, or a labelled sample so the position is tunable when nothing is pinned yet. */
    private List<PinnedKeysPanel.Row> rows() {
        List<PinnedKeysPanel.Row> rows = PinnedKeysPanel.rows(KeyFlowMod.getActiveBindings());
        if (!rows.isEmpty()) return rows;
        // Preview-only rows; they are drawn but never stored as pins.
        return List.of(
                new PinnedKeysPanel.Row("2x R", "Pin bindings in a key's window"),
                new PinnedKeysPanel.Row("Hold C", "and they show here"));
    }

    // ── Render ────────────────────────────────────────────────────────────────

    public void m_280273_(GuiGraphics g) {
        // The dim scrim over the whole screen.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x55000000);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Cleared before drawing so last frame's regions cannot receive clicks after the layout
        // changes.
        hits.clear();
        tooltip = null;

        KeyFlowSettings s = settings();
        List<PinnedKeysPanel.Row> rows = rows();
        // Recomputed every frame, so a position written by the drag handler shows on the next
        // frame.
        box = PinnedKeysPanel.layout(rows, this.f_96543_, this.f_96544_, s);

        // Snap guidelines, drawn BEFORE the panel so the pill sits on top of them.
        if (guideX >= 0) g.m_280509_((int) guideX, 0, (int) guideX + 1, this.f_96544_, Ui.alpha(Theme.ACCENT, 0.8f));
        if (guideY >= 0) g.m_280509_(0, (int) guideY, this.f_96543_, (int) guideY + 1, Ui.alpha(Theme.ACCENT, 0.8f));

        // The real panel, at the real size and opacity; dimmed when pinned keys are switched off.
        if (!s.isPinnedKeys()) g.m_280246_(1f, 1f, 1f, 0.45f);
        // Opacity is floored at 0.15 for this preview only, so a fully transparent setting still
        // leaves the panel visible; the stored value is untouched.
        PinnedKeysPanel.render(g, rows, box, Math.max(s.getPinnedOpacity(), 0.15f));
        // Resets the shader colour so the dimming does not carry into the ring and the card.
        g.m_280246_(1f, 1f, 1f, 1f);

        // Selection ring: full accent while the panel is hovered or dragged, faded otherwise.
        boolean overPanel = Ui.hit(mouseX, mouseY, box.x(), box.y(), box.w(), box.h()) && !overCard(mouseX, mouseY);
        // overPanel excludes the card area, so hovering the card where it overlaps the panel does
        // not highlight the panel.
        int ring = dragging || overPanel ? Theme.ACCENT : Ui.alpha(Theme.ACCENT, 0.5f);
        Ui.roundRing(g, box.x() - 2, box.y() - 2, box.w() + 4, box.h() + 4, 10, ring);
        if (overPanel && !dragging) tooltip = List.of("Drag to move", "It snaps to the edges and the centre");

        renderCard(g, s, mouseX, mouseY);

        // Tooltips are suppressed during either drag so they do not trail the cursor.
        if (tooltip != null && !dragging && !draggingOpacity) Ui.tooltip(g, tooltip, mouseX, mouseY);
    }

    private boolean overCard(double mx, double my) {
        return Ui.hit(mx, my, cardX, cardY, CARD_W, cardH);
    }

    private void renderCard(GuiGraphics g, KeyFlowSettings s, int mx, int my) {
        BindingRegistry reg = KeyFlowMod.getActiveBindings();
        List<BindingRegistry.Pin> pins = reg != null ? reg.livePins() : List.of();
        int shownPins = Math.min(pins.size(), PIN_ROWS_SHOWN);
        // 102 covers the fixed rows, then the list (12 for the empty message or 14 per shown row),
        // an 8 gap, the 18-tall Done button and 10 padding; with 3 pins that is 102 + 42 + 8 + 18
        // + 10 = 180.
        cardH = 102 + (pins.isEmpty() ? 12 : shownPins * PIN_ROW_H) + 8 + 18 + 10;

        // Park the card on the side OPPOSITE the panel, so it never sits over what it is adjusting. Only while the panel
        // is not being dragged, so the card does not chase the cursor along with it.
        if (!dragging) {
            boolean panelLeft = box.x() + box.w() / 2 < this.f_96543_ / 2f;
            boolean panelHigh = box.y() + box.h() / 2 < this.f_96544_ / 2f;
            // Side placement needs room for the card, the panel and 24 spare; with a width of 427
            // and a 120-wide panel, 427 ≥ 394 so the card goes on the side, otherwise it is
            // centred and placed above or below.
            if (this.f_96543_ >= CARD_W + box.w() + 24) {
                cardX = panelLeft ? this.f_96543_ - CARD_W - 8 : 8;
                cardY = Math.round((this.f_96544_ - cardH) / 2f);
            } else {
                cardX = Math.round((this.f_96543_ - CARD_W) / 2f);
                cardY = panelHigh ? this.f_96544_ - 8 - cardH : 8;
            }
            // Keeps a 4 margin; if the card is taller than the space, Math.max wins and the card
            // sits at y = 4 and runs off the bottom.
            cardY = Math.max(4, Math.min(cardY, this.f_96544_ - 4 - cardH));
        }

        Ui.window(g, cardX, cardY, CARD_W, cardH);

        float x = cardX + PAD;
        float w = CARD_W - PAD * 2;
        float y = cardY + PAD;

        // ── Head ──────────────────────────────────────────────────────────────
        Ui.textBold(g, "Pinned keys", x, y, Theme.TEXT);
        Ui.text(g, "drag the panel to move it", x + Ui.widthBold("Pinned keys") + 6, y, Theme.TEXT_MUTED);
        Ui.toggle(g, "pins#on", x + w - 22, y - 2, s.isPinnedKeys(), mx, my);
        hits.add(new Hit(x + w - 22, y - 2, 22, 12, () -> s.setPinnedKeys(!s.isPinnedKeys())));
        y += 18;

        // ── Controls ──────────────────────────────────────────────────────────
        Ui.text(g, "Size", x, y + 4, Theme.TEXT_SECONDARY);
        int segW = Ui.segmentedWidth(SIZES);
        float sx = x + w - segW;
        // The selected segment is the ordinal of the current size.
        Ui.segmented(g, "pins#size", sx, y, 16, SIZES, s.getPinnedSize().ordinal(), mx, my);
        int[] ws = Ui.segmentWidths(SIZES);
        // Hit boxes start 2 in from the segmented control and step by each segment width plus a 1
        // gap.
        float off = 2;
        for (int i = 0; i < SIZES.length; i++) {
            // A fresh local each iteration, so each lambda captures its own size.
            KeyFlowSettings.PinnedSize size = KeyFlowSettings.PinnedSize.values()[i];
            hits.add(new Hit(sx + off, y, ws[i], 16, () -> s.setPinnedSize(size)));
            off += ws[i] + 1;
        }
        y += 22;

        Ui.text(g, "Background", x, y + 2, Theme.TEXT_SECONDARY);
        String pct = Math.round(s.getPinnedOpacity() * 100) + "%";
        Ui.text(g, pct, x + w - Ui.width("100%"), y + 2, Theme.TEXT_SECONDARY);
        opacityX = x + 70;
        // The track fills the space between the 70-wide label column and the right-aligned
        // percentage, less an 8 gap; it gets no Hit, since the press handler tests it directly.
        opacityW = w - 70 - Ui.width("100%") - 8;
        Ui.slider(g, "pins#opacity", opacityX, y + 3, opacityW, s.getPinnedOpacity(), mx, my);
        y += 22;

        float rw = Ui.width("Reset position") + 16;
        // Show where "reset" puts the panel.
        Ui.textFit(g, "Default: left, halfway down", x, y + 3, (int) (w - rw - 8), Theme.TEXT_MUTED, false);
        Ui.button(g, "pins#reset", x + w - rw, y, rw, 14, "Reset position", Ui.Kind.SECONDARY, mx, my);
        // Normalised position (0, 0.5): left edge, halfway down the travel range.
        hits.add(new Hit(x + w - rw, y, rw, 14, () -> s.setPinnedPosition(0f, 0.5f)));
        y += 22;

        // ── Profile + pins ────────────────────────────────────────────────────
        String profile = KeyFlowMod.getProfileManager() != null
                ? KeyFlowMod.getProfileManager().getActiveProfile().getDisplayName() : "";
        Ui.label(g, "Pins in " + profile, x, y);
        y += 14;
        if (pins.isEmpty()) {
            Ui.textFit(g, "None yet: pin bindings in a key's window", x, y, (int) w, Theme.TEXT_MUTED, false);
            y += 12;
        } else {
            // Clamps the offset the scroll handler changes freely and keeps it valid when the list
            // shrinks after an unpin; with 8 pins and 6 shown, the range is 0..2.
            pinScroll = Math.max(0, Math.min(pinScroll, pins.size() - shownPins));
            for (int i = 0; i < shownPins; i++) {
                BindingRegistry.Pin pin = pins.get(pinScroll + i);
                // The absolute index lets the first and last rows disable their move-up and
                // move-down buttons.
                pinRow(g, reg, pin, pinScroll + i, pins.size(), x, y, w, mx, my);
                y += PIN_ROW_H;
            }
            if (pins.size() > shownPins) {
                // Drawn at a y fixed from the card top by the head and control row heights; with
                // 10 pins and offset 2 it reads "3–8 of 10 · scroll".
                Ui.text(g, (pinScroll + 1) + "–" + (pinScroll + shownPins) + " of " + pins.size() + " · scroll",
                        x + w - Ui.width("00–00 of 00 · scroll"), cardY + PAD + 12 + 6 + 22 + 22 + 22, Theme.TEXT_MUTED);
            }
        }
        y += 8;

        // Done, with the Esc hint beside it.
        float dw = Ui.width("Done") + 24;
        // Anchored to the card bottom rather than the running y, so it stays put whatever the list
        // height.
        Ui.button(g, "pins#done", x + w - dw, cardY + cardH - PAD - 18, dw, 18, "Done", Ui.Kind.PRIMARY, mx, my);
        hits.add(new Hit(x + w - dw, cardY + cardH - PAD - 18, dw, 18, this::m_7379_));
        Ui.text(g, "Esc to go back", x, cardY + cardH - PAD - 18 + 5, Theme.TEXT_MUTED);
    }

    private void pinRow(GuiGraphics g, BindingRegistry reg, BindingRegistry.Pin pin,
                        int index, int count, float x, float y, float w, int mx, int my) {
        KeyBinding b = reg.bindingFor(pin);
        String gesture = VanillaKeybindClaimer.formatGestureLabel(pin.descriptor());
        // Falls back to the action's display name when the label is null or blank.
        String label = b.getLabel() != null && !b.getLabel().isBlank() ? b.getLabel() : b.getAction().getDisplayName();

        boolean hov = Ui.hit(mx, my, x, y, w, 12);
        // The key includes the pin's string form, so each row animates its hover separately.
        float t = Motion.hover("pins#row#" + pin, hov);
        Ui.roundRect(g, x, y, w, 12, 3, Ui.lerp(Theme.FILL, Theme.FILL_HOVER, t));

        // Icons right-to-left, so the label can run up to whatever is nearest without colliding with a control.
        float right = x + w - 2;
        // Each rowIcon call returns the new right limit, so the icons pack leftward from the row's
        // right edge.
        right = rowIcon(g, "pins#unpin#" + pin, Ui.Icon.CLOSE, 0f, right, y, mx, my, Theme.DANGER_TEXT,
                () -> reg.setPinned(pin.descriptor(), pin.actionId(), false), List.of("Unpin"));
        right = rowIcon(g, "pins#down#" + pin, Ui.Icon.CHEVRON_DOWN, 0f, right, y, mx, my, Theme.TEXT,
                index < count - 1 ? () -> reg.movePin(pin, 1) : null, List.of("Move down"));
        // Move up reuses the down chevron rotated 180 degrees.
        right = rowIcon(g, "pins#up#" + pin, Ui.Icon.CHEVRON_DOWN, 180f, right, y, mx, my, Theme.TEXT,
                index > 0 ? () -> reg.movePin(pin, -1) : null, List.of("Move up"));

        // The gesture gets at most 35% of the row; the label runs from 8 past it to 4 short of the
        // leftmost icon.
        int gw = Math.min(Ui.width(gesture), (int) (w * 0.35f));
        Ui.textFit(g, gesture, x + 5, y + 2, gw + 1, Theme.TEXT_ACCENT_STRONG, false);
        Ui.textFit(g, label, x + 5 + gw + 8, y + 2, (int) (right - (x + 5 + gw + 8) - 4), Theme.TEXT, false);
    }

    /** One row control, laid right-to-left. Returns the new limit so the next one tucks in behind it. */
    private float rowIcon(GuiGraphics g, String id, Ui.Icon icon, float degrees, float right, float y,
                          int mx, int my, int hoverColor, Runnable action, List<String> tip) {
        // Each icon is 12 wide, and the returned limit leaves a 2 gap before the next.
        float x = right - 12;
        // A disabled control never counts as hovered, so it gets no highlight or tooltip.
        boolean hov = action != null && Ui.hit(mx, my, x, y, 12, 12);
        float t = Motion.hover(id, hov);
        if (t > 0f) Ui.roundRect(g, x, y + 0.5f, 12, 11, 3, Ui.alpha(Theme.STROKE_STRONG, t));
        // Disabled controls are drawn at 35% alpha.
        int rest = action != null ? Theme.TEXT_MUTED : Ui.alpha(Theme.TEXT_MUTED, 0.35f);
        Ui.icon(g, icon, x + 2.5f, y + 2.5f, 7, Ui.lerp(rest, hoverColor, t), degrees);
        if (action != null) {
            hits.add(new Hit(x, y, 12, 12, action));
            if (hov) tooltip = tip;
        }
        return x - 2;
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Other buttons are consumed without doing anything.
        if (button != 0) return true;

        // Every press on the card is consumed, even on empty space, so it never reaches the panel
        // underneath.
        if (overCard(mx, my)) {
            // The slider lives on the card and starts a drag on its track.
            if (Ui.hit(mx, my, opacityX - 4, cardY, opacityW + 8, cardH)
                    && Math.abs(my - sliderY()) <= 7) {
                // The grab zone is the track widened by 4 on each side and within 7 vertically of
                // the track centre from sliderY.
                draggingOpacity = true;
                setOpacityFrom(mx);
                return true;
            }
            // Reverse order, so the last-drawn control under the cursor takes the click.
            for (int i = hits.size() - 1; i >= 0; i--) {
                Hit h = hits.get(i);
                if (Ui.hit(mx, my, h.x(), h.y(), h.w(), h.h())) {
                    h.action().run();
                    return true;
                }
            }
            return true;
        }

        // Grab the panel anywhere on its pill.
        if (box != null && Ui.hit(mx, my, box.x(), box.y(), box.w(), box.h())) {
            dragging = true;
            grabX = (float) mx - box.x();
            grabY = (float) my - box.y();
        }
        return true;
    }

    private float sliderY() {
        // Mirrors renderCard's layout: the head row (12 + 6) and the size row (22) down to the
        // background row, plus the slider's 3 offset and 2.5 more toward the track's middle; it
        // must change whenever those row heights do.
        return cardY + PAD + 12 + 6 + 22 + 3 + 2.5f;
    }

    private void setOpacityFrom(double mx) {
        // The fraction goes below 0 or above 1 when the cursor passes the track ends; Math.max(1,
        // …) avoids dividing by zero on a collapsed track.
        settings().setPinnedOpacity((float) ((mx - opacityX) / Math.max(1, opacityW)));
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // An opacity drag takes precedence over moving the panel.
        if (draggingOpacity) {
            setOpacityFrom(mx);
            return true;
        }
        if (!dragging || box == null) return true;

        float w = box.w(), h = box.h();
        float nx = (float) mx - grabX, ny = (float) my - grabY;

        // Snap the pill's edges and centre lines, per axis, to the screen edges and centre.
        guideX = guideY = -1;
        // The travel range keeps a 4 margin on every side.
        float minX = 4, maxX = this.f_96543_ - 4 - w;
        float minY = 4, maxY = this.f_96544_ - 4 - h;
        // Checked in order: near edge, far edge, then centre. With width 400 and w 100, maxX is
        // 296, so nx = 292 snaps to 296 and the guide is drawn at the far edge, 396.
        if (Math.abs(nx - minX) <= SNAP) { nx = minX; guideX = minX; }
        else if (Math.abs(nx - maxX) <= SNAP) { nx = maxX; guideX = maxX + w; }
        else if (Math.abs((nx + w / 2f) - this.f_96543_ / 2f) <= SNAP) {
            nx = this.f_96543_ / 2f - w / 2f;
            guideX = this.f_96543_ / 2f;
        }
        if (Math.abs(ny - minY) <= SNAP) { ny = minY; guideY = minY; }
        else if (Math.abs(ny - maxY) <= SNAP) { ny = maxY; guideY = maxY + h; }
        else if (Math.abs((ny + h / 2f) - this.f_96544_ / 2f) <= SNAP) {
            ny = this.f_96544_ / 2f - h / 2f;
            guideY = this.f_96544_ / 2f;
        }

        // Stored as a fraction of the travel range: with nx = 150 and maxX = 296, (150 − 4) / 292
        // = 0.5. nx is not clamped here, and a panel too large to move stores 0.
        settings().setPinnedPosition(maxX > minX ? (nx - minX) / (maxX - minX) : 0f,
                maxY > minY ? (ny - minY) / (maxY - minY) : 0f);
        return true;
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Any release ends both drags and hides the guides.
        dragging = false;
        draggingOpacity = false;
        guideX = guideY = -1;
        return true;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Wheel input only scrolls over the card, one row per notch; a positive delta moves toward
        // the top, and the next render clamps the offset.
        if (overCard(mx, my)) pinScroll -= (int) Math.signum(delta);
        return true;
    }

    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // Save the profile configuration when the screen closes.
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
        super.m_7861_();
    }
}
