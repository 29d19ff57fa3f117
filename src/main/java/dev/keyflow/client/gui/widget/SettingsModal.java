/*
 * Draws a scrollable settings panel each frame and rebuilds its clickable regions as it goes, so
 * input always matches the last rendered layout, and render must run before any input arrives.
 * Each row helper lays out one row at a running y and returns the next y; hit rectangles and
 * slider track geometry are kept only for rows inside the visible body. mouseClicked tests slider
 * tracks first, then the recorded hits from newest to oldest, and a click outside the panel closes
 * it. Slider values are written to KeyFlowSettings while dragging and persisted on release, while
 * toggles, segments and buttons persist on click.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.client.gui.PinnedKeysScreen;
import dev.keyflow.client.gui.theme.Frost;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;
import dev.keyflow.server.ArmorStatusMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/**
 * Client-wide settings - the timing sliders, look and HUD toggles, the
 * profile wheel options and, where the server allows it, the armor switch.
 * Sliders save on release, toggles and buttons on click.
 */
public final class SettingsModal {

    /**
     * Passed to Ui.beginOpen when drawing and to Motion.closed when closing, so both refer to the
     * same entry.
     */
    private static final String OPEN_ID = "settings";
    private static final int PAD = 12;
    private static final int ROW_H = 20;

    /**
     * Index order is shared by LABELS, HELP, MIN, MAX, tracks, value and updateSlider: 0 is the
     * tap window, 1 the combo window, and 2 to 5 map to hold thresholds 0 to 3.
     */
    private static final int SLIDERS = 6;
    private static final String[] LABELS = {"Tap window", "Combo wait", "Short hold",
            "Medium hold", "Long hold", "Very long hold"};
    private static final String[] HELP = {
            "How long after a tap a second tap still counts as a double tap",
            "How long a key in a combo waits to see if the combo is coming",
            "How long to hold for the first hold tier",
            "Second hold tier", "Third hold tier", "Fourth hold tier"};
    /**
     * Bounds in ms, used both to place the knob and to map a drag back to a value; e.g. slider 2
     * spans 100 to 1000.
     */
    private static final long[] MIN = {50, 0, 100, 200, 300, 400};
    private static final long[] MAX = {300, 200, 1000, 2000, 3500, 5000};

    private final ProfileManager profileManager;
    private final Runnable onClose;

    private record Hit(float x, float y, float w, float h, Runnable action) {}

    /**
     * Cleared and refilled on every render; later entries belong to controls drawn later, which is
     * why clicks search the list from the end.
     */
    private final List<Hit> hits = new ArrayList<>();
    // [trackX, rowY, trackW] per slider, for dragging.
    private final float[][] tracks = new float[SLIDERS][];

    /**
     * Panel rectangle from the last render; mouseClicked uses it to tell inside clicks from
     * outside ones.
     */
    private float px, py, pw, ph;
    private float bodyY, bodyH;
    private int scroll, maxScroll;
    /**
     * Index of the slider being dragged, or -1; while it is set, tooltips are hidden and
     * mouseReleased persists the change.
     */
    private int draggingSlider = -1;
    private List<String> tooltip;

    public SettingsModal(ProfileManager profileManager, Runnable onClose) {
        this.profileManager = profileManager;
        // Wraps the caller's callback so every close also reports this modal's key to Motion.
        this.onClose = () -> {
            Motion.closed(OPEN_ID);
            onClose.run();
        };
    }

    /**
     * Reads the live setting on each call, so a slider always shows the stored value, including
     * whatever the setters kept after a drag.
     */
    private static long value(int slider) {
        KeyFlowSettings s = KeyFlowSettings.getInstance();
        if (slider == 0) return s.getTapWindowMs();
        if (slider == 1) return s.getComboWindowMs();
        return s.getHoldThresholds()[slider - 2];
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        hits.clear();
        tooltip = null;

        // A fixed estimate from contentHeight, not measured from the rows drawn below, so it must
        // change whenever rows are added or removed.
        int contentH = contentHeight();
        pw = Math.min(360, sw - 16);
        // Header (PAD + 22) plus content, an 8 px gap and a 28 px footer, capped 8 px from each
        // screen edge; e.g. content 394 without armor gives 464, or 284 on a 300-high screen.
        ph = Math.min(PAD + 22 + contentH + 8 + 28, sh - 16);
        px = Math.round((sw - pw) / 2f);
        py = Math.round((sh - ph) / 2f);

        bodyY = py + PAD + 22;
        bodyH = ph - PAD - 22 - 8 - 28;
        // With that 284 example, bodyH = 284 - 70 = 214 and maxScroll = 394 - 214 = 180.
        maxScroll = Math.max(0, (int) (contentH - bodyH));
        // Re-clamped every frame because a resize or the armor group appearing can shrink
        // maxScroll below the stored scroll.
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, OPEN_ID, sw / 2f, sh / 2f);
        Ui.window(gfx, px, py, pw, ph);

        // Header.
        Ui.textBold(gfx, "Settings", px + PAD, py + PAD, Theme.TEXT);
        Ui.text(gfx, "Saved as you change them", px + PAD + Ui.widthBold("Settings") + 8, py + PAD, Theme.TEXT_MUTED);
        Ui.iconButton(gfx, "set#close", px + pw - PAD - 16, py + PAD - 4, 16, Ui.Icon.CLOSE, mouseX, mouseY);
        // Added directly rather than through addHit, because the header lies outside the body and
        // would fail the visibility check.
        hits.add(new Hit(px + pw - PAD - 16, py + PAD - 4, 16, 16, this::close));

        // Body, scrolled, clipped.
        gfx.m_280588_((int) px, (int) bodyY, (int) (px + pw), (int) (bodyY + bodyH));
        // Rows are laid out in content space shifted up by scroll; rows pushed out of the body are
        // still drawn but clipped, and they get no hit.
        float y = bodyY - scroll;
        y = section(gfx, "Timing", y);
        for (int i = 0; i < SLIDERS; i++) {
            y = sliderRow(gfx, i, y, mouseX, mouseY);
            if (i == 1) y += 4; // breathing room before the hold group
        }
        // Reset, right-aligned on the row a section header would use.
        float rw = Ui.width("Reset holds") + 16;
        Ui.button(gfx, "set#reset", px + pw - PAD - rw, y, rw, 14, "Reset holds", Ui.Kind.SECONDARY, mouseX, mouseY);
        // Sits on its own 22-px row after the six sliders, which contentHeight counts in the
        // timing group.
        addHit(px + pw - PAD - rw, y, rw, 14, () -> {
            KeyFlowSettings.getInstance().resetHoldThresholds();
            save();
        });
        Ui.text(gfx, "Holds stay 100 ms apart", px + PAD, y + 3, Theme.TEXT_MUTED);
        y += 22;

        KeyFlowSettings s = KeyFlowSettings.getInstance();
        y = section(gfx, "Look", y);
        y = toggleRow(gfx, "set#font", "Smooth font", "Inter instead of Minecraft's pixel font",
                s.isSmoothFont(), y, mouseX, mouseY, () -> s.setSmoothFont(!s.isSmoothFont()));
        y = toggleRow(gfx, "set#blur", "Blur the world behind", "Frosted glass behind OmniKey's screens",
                s.isBlurBackground(), y, mouseX, mouseY, () -> {
                    s.setBlurBackground(!s.isBlurBackground());
                    // Starts or stops the blur right away so the effect follows the new value.
                    if (s.isBlurBackground()) Frost.begin(); else Frost.end();
                });
        y = toggleRow(gfx, "set#motion", "Reduce motion", "No fades or slides",
                s.isReduceMotion(), y, mouseX, mouseY, () -> s.setReduceMotion(!s.isReduceMotion()));
        y += 6;

        y = section(gfx, "HUD", y);
        y = toggleRow(gfx, "set#hud", "Action toast", "Shows what a gesture just did",
                s.isHudEnabled(), y, mouseX, mouseY, () -> s.setHudEnabled(!s.isHudEnabled()));
        y = toggleRow(gfx, "set#modkeys", "Mod profile keys", "Lists a mod profile's keys when it switches in",
                s.isModKeysOnSwitch(), y, mouseX, mouseY, () -> s.setModKeysOnSwitch(!s.isModKeysOnSwitch()));
        y = toggleRow(gfx, "set#pins", "Pinned keys", "Shows the bindings you pin in a key's window",
                s.isPinnedKeys(), y, mouseX, mouseY, () -> s.setPinnedKeys(!s.isPinnedKeys()));
        y = buttonRow(gfx, "set#movepins", "Move pinned keys", "Place, size and order them", y, mouseX, mouseY,
                () -> {
                    // Saves first, because this button replaces the screen without going through
                    // close.
                    save();
                    Minecraft game = Minecraft.m_91087_();
                    game.m_91152_(new PinnedKeysScreen(game.f_91080_));
                });
        y += 6;

        y = section(gfx, "Profile wheel", y);
        y = wheelRows(gfx, y, mouseX, mouseY);

        // Captured once per render, so the toggle below flips the value seen when the frame was
        // drawn, not the value at click time.
        ArmorStatusMessage armor = ClientArmor.status(); // last received, may be null
        if (showArmorSwitch()) {
            y += 6;
            y = section(gfx, "Armor switch", y);
            // A server setting: enabling it enables it for everyone playing here.
            y = toggleRow(gfx, "set#armor", "Armor switching", "For everyone playing here",
                armor.enabled(), y, mouseX, mouseY, () -> ClientArmor.setEnabled(!armor.enabled()));
        }

        gfx.m_280618_();

        // Scrollbar, only while there is something to scroll.
        if (maxScroll > 0) {
            // The thumb length matches the visible fraction, with a 10 px minimum; in the example,
            // 214 × 214 / 394 ≈ 116 px, and the thumb travels the remaining ≈98 px as scroll goes
            // from 0 to 180.
            float barH = Math.max(10, bodyH * bodyH / contentH);
            float barY = bodyY + (bodyH - barH) * scroll / maxScroll;
            Ui.roundRect(gfx, px + pw - 5, barY, 2, barH, 1, Theme.STROKE_STRONG);
        }

        // Footer: what is active and why.
        float fy = py + ph - 28;
        Ui.divider(gfx, px + PAD, fy, pw - PAD * 2);
        String reason = profileManager.getActiveReason();
        // Falls back to "Default" when the base profile id does not resolve to a profile.
        String base = profileManager.getProfile(profileManager.getBaseProfileId())
                .map(Profile::getDisplayName).orElse("Default");
        // The reason and base name are appended only when the manager reports a reason.
        String active = "Active: " + profileManager.getActiveProfile().getDisplayName()
                + (reason != null ? " — " + reason + " (base: " + base + ")" : "");
        Ui.textFit(gfx, active, px + PAD, fy + 10, (int) pw - PAD * 2, Theme.TEXT_SECONDARY, false);

        // Drawn after the body clip ends, and hidden while dragging so it does not cover the
        // slider.
        if (tooltip != null && draggingSlider < 0) Ui.tooltip(gfx, tooltip, mouseX, mouseY);

        Ui.endOpen(gfx);
    }

    private int contentHeight() {
        // Timing is 14 + 6 × 20 + 4 + 22 = 160; look is 14 + 3 × 20 + 6 = 80; HUD is 14 + 4 × 20 +
        // 6 = 100; wheel is 14 + 2 × 20 = 54; armor is 6 + 14 + 20 = 40.
        int h = 160; // timing group
        h += 80;     // look group
        h += 100;    // HUD group
        h += 54;     // profile wheel group
        if (showArmorSwitch()) {
            h += 40; // armor switch group
        }
        return h;
    }

    /** Shown only in a world whose server lets this player toggle armor switching. */
    private static boolean showArmorSwitch() {
        ArmorStatusMessage armor = ClientArmor.status();
        return ClientArmor.inWorld() && armor != null && armor.canToggle();
    }

    private boolean visible(float y, float h) {
        // Allows 1 px of slack at either edge; a row that is only partly inside the body counts as
        // hidden.
        return y >= bodyY - 1 && y + h <= bodyY + bodyH + 1;
    }

    private void addHit(float x, float y, float w, float h, Runnable action) {
        // A row scrolled partly out of view gets no hit, so a click cannot trigger a clipped
        // control.
        if (visible(y, h)) hits.add(new Hit(x, y, w, h, action));
    }

    private float section(GuiGraphics gfx, String title, float y) {
        Ui.label(gfx, title, px + PAD, y + 2);
        return y + 14;
    }

    private float sliderRow(GuiGraphics gfx, int i, float y, int mx, int my) {
        long v = value(i);
        // The label column is 30% of the panel width, at most 96 px.
        float labelW = Math.min(96, pw * 0.30f);
        boolean hovLabel = Ui.hit(mx, my, px + PAD, y, labelW, ROW_H) && visible(y, ROW_H);
        Ui.textFit(gfx, LABELS[i], px + PAD, y + 6, (int) labelW - 4, Theme.TEXT, false);
        if (hovLabel) tooltip = List.of(LABELS[i], HELP[i]);

        String valueLabel = v + " ms";
        float valueW = Ui.width("2000 ms") + 4; // fixed, so the track does not jump
        Ui.text(gfx, valueLabel, px + pw - PAD - Ui.width(valueLabel), y + 6, Theme.TEXT_SECONDARY);

        float tx = px + PAD + labelW;
        float tw = pw - PAD * 2 - labelW - valueW - 8;
        // Knob position as a fraction of the range; e.g. Short hold at 400 ms gives (400 - 100) /
        // 900 ≈ 0.33.
        float t = (float) (v - MIN[i]) / (MAX[i] - MIN[i]);
        Ui.slider(gfx, "set#slider#" + i, tx, y + 8, tw, t, mx, my);
        // Geometry is kept only while the row is fully visible; null leaves that slider
        // undraggable.
        tracks[i] = visible(y, ROW_H) ? new float[]{tx, y, tw} : null;
        return y + ROW_H;
    }

    /** A button on the right, with explaining text to its left. */
    private float buttonRow(GuiGraphics gfx, String id, String label, String help, float y, int mx, int my, Runnable action) {
        float bw = Ui.width(label) + 16;
        Ui.textFit(gfx, help, px + PAD, y + 6, (int) (pw - PAD * 2 - bw - 8), Theme.TEXT_MUTED, false);
        float bx = px + pw - PAD - bw;
        Ui.button(gfx, id, bx, y + 3, bw, 14, label, Ui.Kind.SECONDARY, mx, my);
        addHit(bx, y + 3, bw, 14, action);
        return y + ROW_H;
    }

    private float toggleRow(GuiGraphics gfx, String id, String label, String help,
            boolean on, float y, int mx, int my, Runnable flip) {
        Ui.text(gfx, label, px + PAD, y + 6, Theme.TEXT);
        Ui.textFit(gfx, help, px + PAD + Ui.width(label) + 8, y + 6,
                (int) (pw - PAD * 2 - Ui.width(label) - 8 - 36), Theme.TEXT_MUTED, false);
        float tx = px + pw - PAD - 22;
        Ui.toggle(gfx, id, tx, y + 4, on, mx, my);
        // The whole row is clickable, not just the switch, and every flip is saved right away.
        addHit(px + PAD, y, pw - PAD * 2, ROW_H, () -> {
            flip.run();
            save();
        });
        return y + ROW_H;
    }

    private float wheelRows(GuiGraphics gfx, float y, int mx, int my) {
        KeyFlowSettings s = KeyFlowSettings.getInstance();

        // Time passing while the wheel is open.
        Ui.text(gfx, "Time while open", px + PAD, y + 6, Theme.TEXT);
        String[] modes = {"Slow motion", "Pause", "Normal"};
        int sel = switch (s.getWheelTimeEffect()) {
            case SLOW_MOTION -> 0;
            case PAUSE -> 1;
            case NONE -> 2;
        };
        float sx = px + pw - PAD - Ui.segmentedWidth(modes);
        Ui.segmented(gfx, "set#wheel", sx, y + 2, 16, modes, sel, mx, my);
        // Indices follow the order of the modes array; any other index falls through to NONE.
        segmentHits(modes, sx, y + 2, i -> s.setWheelTimeEffect(switch (i) {
            case 0 -> KeyFlowSettings.WheelTimeEffect.SLOW_MOTION;
            case 1 -> KeyFlowSettings.WheelTimeEffect.PAUSE;
            default -> KeyFlowSettings.WheelTimeEffect.NONE;
        }));
        y += ROW_H;

        // Slow-motion strength, offered only while slow motion is chosen.
        boolean slow = s.getWheelTimeEffect() == KeyFlowSettings.WheelTimeEffect.SLOW_MOTION;
        float[] scales = KeyFlowSettings.WHEEL_SLOW_MOTION_SCALES;
        String[] speeds = new String[scales.length];
        int speedSel = -1;
        for (int j = 0; j < scales.length; j++) {
            // Labels are whole percentages, e.g. a scale of 0.25 shows as 25%.
            speeds[j] = Math.round(scales[j] * 100) + "%";
            // Compared with a 0.001 tolerance because the scales are floats; if none matches,
            // speedSel stays -1.
            if (Math.abs(scales[j] - s.getWheelSlowMotionScale()) < 0.001f) speedSel = j;
        }
        Ui.text(gfx, slow ? "Slow-motion speed" : "Singleplayer only", px + PAD, y + 6,
                slow ? Theme.TEXT : Theme.TEXT_MUTED);

        if (slow) {
            float ssx = px + pw - PAD - Ui.segmentedWidth(speeds);
            Ui.segmented(gfx, "set#speed", ssx, y + 2, 16, speeds, speedSel, mx, my);
            segmentHits(speeds, ssx, y + 2, i -> s.setWheelSlowMotionScale(scales[i]));
        }
        return y + ROW_H;
    }

    private void segmentHits(String[] labels, float x, float y, IntConsumer pick) {
        int[] w = Ui.segmentWidths(labels);
        // Rectangles start 2 px in and advance by each width plus 1 px; this must stay in step
        // with how Ui.segmented draws, or clicks land on the wrong segment.
        float off = 2;
        for (int i = 0; i < labels.length; i++) {
            // A per-iteration copy so each lambda keeps its own index.
            int idx = i;
            addHit(x + off, y, w[i], 16, () -> {
                pick.accept(idx);
                save();
            });
            off += w[i] + 1;
        }
    }

    private void close() {
        save();
        onClose.run();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside the panel closes it and is still consumed.
        if (!Ui.hit(mouseX, mouseY, px, py, pw, ph)) {
            close();
            return true;
        }
        for (int i = 0; i < SLIDERS; i++) {
            float[] t = tracks[i];
            // Tracks are tested before the hit list, with 5 px of slack on each side; a press
            // starts the drag and sets the value at once.
            if (t != null && Ui.hit(mouseX, mouseY, t[0] - 5, t[1], t[2] + 10, ROW_H)) {
                draggingSlider = i;
                updateSlider(mouseX);
                return true;
            }
        }
        // Searched newest first, so where regions overlap, the last one added wins.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (Ui.hit(mouseX, mouseY, h.x(), h.y(), h.w(), h.h())) {
                h.action().run();
                return true;
            }
        }
        // Clicks inside the panel are always consumed, even when nothing is hit.
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (draggingSlider < 0) return false;
        updateSlider(mouseX);
        return true;
    }

    private void updateSlider(double mouseX) {
        float[] t = tracks[draggingSlider];
        if (t == null) return;
        // Clamped to 0..1, so dragging past either end pins the value to MIN or MAX.
        float f = (float) Math.max(0, Math.min(1, (mouseX - t[0]) / t[2]));
        long v = MIN[draggingSlider] + Math.round(f * (MAX[draggingSlider] - MIN[draggingSlider]));
        // E.g. Combo wait (0 to 200) at f = 0.437 gives 87, which rounds to 90.
        v = Math.round(v / 10.0) * 10; // settings are whole tens of ms

        KeyFlowSettings s = KeyFlowSettings.getInstance();
        if (draggingSlider == 0) s.setTapWindowMs(v);
        else if (draggingSlider == 1) s.setComboWindowMs(v);
        else s.setHoldThresholdClamped(draggingSlider - 2, v);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingSlider >= 0) {
            // Persists once per drag rather than on every move.
            save();
            draggingSlider = -1;
        }
        // Returns false even after ending a drag, so the release is not consumed here.
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (maxScroll > 0) {
            // Each unit of delta moves 20 px, and a positive delta scrolls toward the top; the
            // event is consumed even when nothing can scroll.
            scroll = (int) Math.max(0, Math.min(maxScroll, scroll - delta * 20));
        }
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close();
            return true;
        }
        return false;
    }

    private void save() {
        ConfigSerializer.save(profileManager);
    }
}
