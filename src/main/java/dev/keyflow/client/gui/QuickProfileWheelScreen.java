/*
 * Shows a radial picker of the manager's profiles, ten slots per page, and switches the active
 * profile when the user confirms a slot. The constructor takes a snapshot of the profiles and
 * preselects the active one. Init then starts the time effect, the optional grey post effect and
 * cursor hiding, and removal undoes all three. Each render frame advances the open easing and the
 * per-slot hover easing, then draws the vignette, petals, hub, labels and hints. The input
 * handlers all end in confirm(), which switches only when a valid slot is hovered and always
 * closes the screen.
 */
package dev.keyflow.client.gui;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.KeyFlowKeyHandler;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.client.wheel.WheelLayout;
import dev.keyflow.client.wheel.WheelTime;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.profile.AutoRule;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/** Hold-key radial picker for switching the active {@link Profile}; collapses on release. */
public final class QuickProfileWheelScreen extends Screen {

    // ---- Tunables ----------------------------------------------------------
    private static final float R_INNER = 46f;   // petal inner edge
    private static final float R_OUTER = 104f;  // petal outer edge at rest
    private static final float R_HUB   = 40f;   // centre disc radius
    private static final float POP     = 9f;     // how far a petal grows outward on hover
    private static final double GAP    = 0.045;  // angular gap between petals (radians)
    private static final double DEAD_ZONE = 14.0; // px; cursor this close to centre = "none"
    /**
     * Length of the opening animation in the same clock units as openedAt. Progress reaches 1 once
     * 150 have elapsed, and the value is then eased.
     */
    private static final long OPEN_MS  = 150L;

    /**
     * Loaded as a post effect only when a time effect is active and no other post effect is
     * already running.
     */
    private static final ResourceLocation DESATURATE =
            new ResourceLocation("shaders/post/desaturate.json");

    // ---- State -------------------------------------------------------------
    private final ProfileManager profileManager;
    /**
     * Snapshot taken in the constructor, so profiles added later are not shown until the wheel
     * reopens. Slot i on page p maps to index p * 10 + i.
     */
    private final List<Profile> profiles = new ArrayList<>();
    private int page;
    private int hovered = -1;                   // slot index on the current page, -1 = none
    /**
     * Indexed by slot rather than by profile, so after a page change a slot keeps easing from its
     * previous value.
     */
    private final float[] hoverAnim = new float[WheelLayout.PAGE_SIZE]; // 0..1 grow animation per slot
    /**
     * Start of the open easing. lastFrame starts here too, so the first frame's dt is near zero.
     */
    private final long openedAt = Util.m_137550_();
    private long lastFrame = openedAt;
    private boolean started;                    // init() only sets up once
    private KeyFlowSettings.WheelTimeEffect timeEffect = KeyFlowSettings.WheelTimeEffect.NONE;
    /**
     * True only when desaturate() installed the effect itself, so removal never tears down an
     * effect that something else owns.
     */
    private boolean ownsPostEffect;
    /** Whether the quick-switch key was held down when the wheel opened. */
    private boolean keyHeldAtOpen = true;

    /**
     * A null manager leaves the wheel empty with nothing hovered. Otherwise the active profile's
     * index picks the page and slot, e.g. index 23 gives page 2, slot 3, shown fully grown from
     * the first frame.
     */
    public QuickProfileWheelScreen(ProfileManager profileManager) {
        super(Component.m_237113_("OmniKey profile wheel"));
        this.profileManager = profileManager;
        if (profileManager != null) {
            profiles.addAll(profileManager.getAllProfiles());
            String activeId = profileManager.getActiveProfile().getId();
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).getId().equals(activeId)) {
                    page = i / WheelLayout.PAGE_SIZE;
                    hovered = i % WheelLayout.PAGE_SIZE; // pre-select the active profile
                    hoverAnim[hovered] = 1f;
                    break;
                }
            }
        }
    }

    /** Open the wheel, or no-op when it is already open or there is no client. */
    public static void open() {
        // Returns early when the wheel is already the current screen, so holding or repeating the
        // key never stacks a second wheel.
        var mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91080_ instanceof QuickProfileWheelScreen) return;
        mc.m_91152_(new QuickProfileWheelScreen(KeyFlowMod.getProfileManager()));
    }

    // ---- Lifecycle ---------------------------------------------------------

    @Override
    public boolean m_7043_() { return timeEffect == KeyFlowSettings.WheelTimeEffect.PAUSE; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Init can run more than once on the same screen; this guard keeps WheelTime.begin and the
        // post effect from being applied twice.
        if (started) return;
        started = true;

        Minecraft mc = Minecraft.m_91087_();
        timeEffect = WheelTime.begin(mc);
        if (timeEffect != KeyFlowSettings.WheelTimeEffect.NONE) {
            desaturate(mc);
        }
        // Hide the OS pointer while the wheel is up.
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(), GLFW.GLFW_CURSOR,
                GLFW.GLFW_CURSOR_HIDDEN);

        // If the key is still held, releasing it confirms; otherwise pressing it again does.
        keyHeldAtOpen = isQuickSwitchKeyDown(mc);
    }

    /**
     * An unbound key returns false, which makes keyHeldAtOpen false, so pressing the key again is
     * then the confirm gesture. Mouse bindings and keyboard bindings are polled through different
     * GLFW calls.
     */
    private static boolean isQuickSwitchKeyDown(Minecraft mc) {
        var key = KeyFlowKeyHandler.QUICK_SWITCH.getKey();
        if (key == null || key == InputConstants.f_84822_) return false;
        long window = mc.m_91268_().m_85439_();
        return key.m_84868_() == InputConstants.Type.MOUSE
                ? GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS
                : key.m_84868_() == InputConstants.Type.KEYSYM
                        && InputConstants.m_84830_(window, key.m_84873_());
    }

    @Override
    public void m_7861_() {
        // Ends the time effect first, then removes the grey effect only if this screen owns it and
        // one is still loaded, then restores the pointer hidden in init.
        WheelTime.end();
        Minecraft mc = Minecraft.m_91087_();
        if (ownsPostEffect && mc.f_91063_.m_109149_() != null) {
            mc.f_91063_.m_109086_();
        }
        ownsPostEffect = false;
        GLFW.glfwSetInputMode(mc.m_91268_().m_85439_(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        super.m_7861_();
    }

    /**
     * Skips installation when any post effect is present. A load that throws is logged and
     * swallowed, so the wheel still opens.
     */
    private void desaturate(Minecraft mc) {
        // Another post effect is already active; leave it alone. The wheel still
        // works, it just is not grey.
        if (mc.f_91063_.m_109149_() != null) return;
        try {
            mc.f_91063_.m_109128_(DESATURATE);
            // Ownership is read back from the renderer rather than assumed, in case loading
            // finished without an effect in place.
            ownsPostEffect = mc.f_91063_.m_109149_() != null;
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.warn("[OmniKey] Could not grey out the world behind the wheel", e);
        }
    }

    // ---- Rendering ---------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Hover selection happens here, in the render frame, rather than in a mouse-move handler,
        // so it follows the cursor every frame.
        long now = Util.m_137550_();
        // The cap of 100 keeps a stalled frame from snapping the hover easing straight to its goal
        // in one step.
        float dt = Math.min(100, now - lastFrame);
        lastFrame = now;

        WheelTime.frame();

        // Eased opening progress, e.g. halfway through OPEN_MS t = 0.5 gives 1 - 0.5³ = 0.875. It
        // fades every alpha and drives the scale-in.
        float open = easeOut(Math.min(1f, (now - openedAt) / (float) OPEN_MS));
        float cx = f_96543_ / 2f, cy = f_96544_ / 2f;
        Matrix4f m = gfx.m_280168_().m_85850_().m_252922_();

        // Vignette pulls the eye to the wheel without blurring anything, so the game
        // world stays readable behind it.
        drawVignette(m, cx, cy, open);

        // --- hover: pick the slot under the cursor, easing the selection in ---
        int count = WheelLayout.countOnPage(profiles.size(), page);
        // The ring can have more slots than profiles on the page. Slots from count upward are
        // drawn as dim placeholders and can never be hovered.
        int slots = WheelLayout.slots(count);
        int pointed = WheelLayout.slotAt(mouseX - cx, mouseY - cy, slots, DEAD_ZONE);
        // Pointing into the dead zone or at a placeholder leaves the previous hover in place, so
        // the last real slot stays selected.
        if (pointed >= 0 && pointed < count && pointed != hovered) {
            hovered = pointed;
            playSound(SoundEvents.f_12490_.m_203334_(), 1.8f, 0.25f);
        }
        for (int i = 0; i < hoverAnim.length; i++) {
            float goal = (i == hovered) ? 1f : 0f;
            // Moves each slot a fraction min(1, dt/70) of the way to its goal, e.g. a 14 ms frame
            // closes 20% of the remaining gap.
            hoverAnim[i] += (goal - hoverAnim[i]) * Math.min(1f, dt / 70f);
        }

        // Scale the whole thing in as it opens, anchored on the screen centre.
        gfx.m_280168_().m_85836_();
        // Shrink onto a small window so the ring stays on-screen.
        float fit = Math.min(1f, (f_96544_ / 2f - 26f) / 131f);
        // The wheel grows from 86% to 100% as it opens, times the fit factor, e.g. a 240-high
        // screen gives fit = (120 - 26) / 131 ≈ 0.72.
        float scale = (0.86f + 0.14f * open) * fit;
        gfx.m_280168_().m_252880_(cx, cy, 0);
        gfx.m_280168_().m_85841_(scale, scale, 1f);
        gfx.m_280168_().m_252880_(-cx, -cy, 0);
        // arc and disc bake vertices through this matrix, so it must be read again after the push
        // or the ring would ignore the scale.
        m = gfx.m_280168_().m_85850_().m_252922_(); // parts below use the scaled matrix

        // Angular width of one slot. GAP is then taken off each side, e.g. ten slots give 0.628
        // rad each and 0.583 rad drawn.
        double slice = Math.PI * 2 / slots;
        // With no manager, no profile id equals the empty string, so no active underline or chip
        // is drawn.
        String activeId = profileManager != null ? profileManager.getActiveProfile().getId() : "";

        // --- petals ---
        for (int i = 0; i < slots; i++) {
            boolean real = i < count;
            float h = real ? hoverAnim[i] : 0f;
            double mid = WheelLayout.slotCentre(i, slots);
            double a0 = mid - slice / 2 + GAP / 2, a1 = mid + slice / 2 - GAP / 2;
            float rOut = R_OUTER + POP * h;
            // Both edges grow with the hover easing h, so a hovered petal thickens outward by POP
            // and lifts inward by 2.
            float rIn = R_INNER + 2.0f * h; // hovered petal's inner edge lifts slightly

            if (real) {
                // Each colour channel blends from the resting dark tone toward the hover blue by
                // h.
                float r = lerp(0.086f, 0.2f, h), g = lerp(0.098f, 0.33f, h), b = lerp(0.133f, 0.62f, h);
                float a = open * 0.86f;
                arc(m, cx, cy, rIn, rOut, a0, a1, r, g, b, a);
                // Outer-edge highlight strip
                arc(m, cx, cy, rOut - 1.5f, rOut, a0, a1,
                        lerp(1f, 0.44f, h), lerp(1f, 0.63f, h), 1f, (0.10f + 0.90f * h) * open);
                // Accent underline on the inner edge of the active profile.
                Profile p = profiles.get(page * WheelLayout.PAGE_SIZE + i);
                if (p.getId().equals(activeId)) {
                    arc(m, cx, cy, rIn, rIn + 2.5f, a0, a1, 0.31f, 0.55f, 1f, 0.95f * open);
                }
            } else {
                // Keep the ring's rhythm on sparse pages instead of leaving a hole.
                arc(m, cx, cy, rIn, rOut, a0, a1, 0.06f, 0.07f, 0.09f, 0.45f * open);
            }
        }

        // --- hub disc + selection arc ---
        disc(m, cx, cy, R_HUB, 0.094f, 0.106f, 0.145f, 0.96f * open);
        // A full-circle arc forms a 1-pixel rim around the hub disc.
        arc(m, cx, cy, R_HUB - 1, R_HUB, 0, Math.PI * 2, 1f, 1f, 1f, 0.15f * open);

        // Aim arc: hub rim reflecting the cursor's direction (subtle "laser pointer").
        double dx = mouseX - cx, dy = mouseY - cy;
        // Same dead-zone test as slot picking, so the aim arc shows only when a slot could be
        // chosen.
        if (dx * dx + dy * dy >= DEAD_ZONE * DEAD_ZONE) {
            double a = Math.atan2(dy, dx);
            arc(m, cx, cy, R_HUB - 3, R_HUB, a - 0.22, a + 0.22, 0.31f, 0.55f, 1f, 0.95f * open);
        }

        // --- content (icons, labels, hub text) once the wheel is mostly open ---
        if (open > 0.4f) {
            // Text and items appear only after 40% of the opening progress, so they never render
            // at a tiny scale.
            for (int i = 0; i < count; i++) renderSlotContent(gfx, cx, cy, i, slots, activeId, open);
            renderHub(gfx, cx, cy, count, activeId, open);
        }

        renderTimeLabel(gfx, cx, cy, open);
        renderPages(gfx, cx, cy, open);
        gfx.m_280168_().m_85849_(); // back to screen space for the help lines

        renderHints(gfx, cx, open);
    }

    /**
     * Draws one real slot's item icon, number badge and bolt marker. Only called for i below
     * count, so the profile lookup stays in range.
     */
    private void renderSlotContent(GuiGraphics gfx, float cx, float cy, int i, int slots,
                                   String activeId, float open) {
        Profile p = profiles.get(page * WheelLayout.PAGE_SIZE + i);
        float h = hoverAnim[i];
        double mid = WheelLayout.slotCentre(i, slots);

        // Icon sits mid-ring, nudged outward as the petal grows.
        float rOut = R_OUTER + POP * h;
        // Radius midway through the petal plus 2, e.g. 77 at rest and 81.5 when fully hovered.
        float iconR = (R_INNER + rOut) / 2f + 2f;
        float ix = cx + (float) Math.cos(mid) * iconR;
        float iy = cy + (float) Math.sin(mid) * iconR;
        gfx.m_280168_().m_85836_();
        float s = 1.15f + 0.45f * h; // 16px item scaled to roughly 26px when hovered
        gfx.m_280168_().m_252880_(ix, iy, 0);
        gfx.m_280168_().m_85841_(s, s, 1f);
        gfx.m_280480_(iconFor(p), -8, -8);
        gfx.m_280168_().m_85849_();

        // Number badge near the inner edge of the petal.
        String num = String.valueOf((i + 1) % 10); // slot 0 is key 1, slot 9 is key 0
        // The badge radius does not depend on hover, so the numbers stay fixed while petals grow.
        float nr = R_HUB + 15f;
        Ui.textCentered(gfx, num, cx + (float) Math.cos(mid) * nr,
                cy + (float) Math.sin(mid) * nr - 4f,
                argb(open * (0.4f + 0.6f * h), 0xFFFFFF), h > 0.5f);

        // Omni Switch profiles get a small bolt marker so they stand out at a glance.
        if (p.isAutoProfile()) {
            float ar = rOut - 9f;
            // Shifts the bolt off the slot centre by 0.55 of a half-slice, so it does not overlap
            // the icon.
            double am = mid + Math.PI / slots * 0.55;
            Ui.icon(gfx, Ui.Icon.BOLT, cx + (float) Math.cos(am) * ar - 3.5f,
                    cy + (float) Math.sin(am) * ar - 3.5f, 7f,
                    Ui.alpha(0xFF9DBCFF, open));
        }
    }

    /**
     * With no valid hover the hub shows a generic title. Otherwise it shows the hovered profile's
     * name, status chip, binding count and rule summary.
     */
    private void renderHub(GuiGraphics gfx, float cx, float cy, int count, String activeId, float open) {
        if (hovered < 0 || hovered >= count) {
            centred(gfx, "Profiles", cx, cy - 4, 1.0f, argb(open * 0.7f, 0xA9B1C2), true);
            return;
        }
        Profile p = profiles.get(page * WheelLayout.PAGE_SIZE + hovered);

        // Profile name - shrink from 1.25x to 1x if it overflows the hub width
        String name = p.getDisplayName();
        // Uses 1.25x only when the bold width fits within 104 at that scale. Text still wider at
        // 1x is shortened to 96.
        float nameScale = (Ui.widthBold(name) * 1.25f) > 104f ? 1.0f : 1.25f;
        if (Ui.widthBold(name) * nameScale > 104f) name = Ui.fit(name, 96, true); // elide if still too wide
        centred(gfx, name, cx, cy - 13, nameScale, argb(open, 0xFFFFFF), true);

        // Chip: Active / Omni Switch / Manual
        String status;
        int fill, text;
        // The active profile takes precedence, so an active auto profile shows "Active", not "Omni
        // Switch".
        if (p.getId().equals(activeId)) {
            status = "Active"; fill = 0xFF3A6FE0; text = 0xFFFFFFFF;
        } else if (p.isAutoProfile()) {
            status = "Omni Switch"; fill = 0x334F8BFF; text = 0xFFC9D8FF;
        } else {
            status = "Manual"; fill = 0x16FFFFFF; text = 0xFFA9B1C2;
        }
        float cw = Ui.chipWidth(status);
        Ui.chip(gfx, status, cx - cw / 2f, cy, Ui.alpha(fill, open), 0, Ui.alpha(text, open));

        centred(gfx, p.getBindings().size() + " bindings", cx, cy + 14, 0.75f,
                argb(open * 0.8f, 0x8A92A3), false);

        // Auto-rule summary under the wheel.
        if (p.isAutoProfile()) {
            List<AutoRule.Condition> conds =
                    p.getAutoRule().getConditions();
            // Shows the first condition plus a count of the others, e.g. three conditions read
            // "first  +2 more".
            String rule = conds.get(0).describe()
                    + (conds.size() > 1 ? "  +" + (conds.size() - 1) + " more" : "");
            float rw = Ui.width(rule) * 0.85f;
            // Placed just beyond the fully hovered ring radius, so it never overlaps a grown
            // petal.
            float ry = cy + R_OUTER + POP + 8f;
            Ui.icon(gfx, Ui.Icon.BOLT, cx - rw / 2f - 10f, ry, 7f,
                    Ui.alpha(0xFF9DBCFF, open));
            centred(gfx, rule, cx + 2f, ry, 0.85f, argb(open * 0.9f, 0xC9D8FF), false);
        }
    }

    private void renderTimeLabel(GuiGraphics gfx, float cx, float cy, float open) {
        // The scale is shown as a rounded percentage, e.g. 0.25 becomes "Slow motion 25%". NONE
        // returns before any drawing.
        String label = switch (timeEffect) {
            case SLOW_MOTION -> "Slow motion " + Math.round(
                    KeyFlowSettings.getInstance().getWheelSlowMotionScale() * 100) + "%";
            case PAUSE -> "Paused";
            case NONE -> null;
        };
        if (label == null) return;

        float w = Ui.width(label) + 14;
        float y = cy - R_OUTER - POP - 20f;
        Ui.glass(gfx, cx - w / 2f, y, w, 12f, 6f, Ui.alpha(0xD9161922, open), Ui.alpha(0x26FFFFFF, open));
        Ui.textCentered(gfx, label, cx, y + 2f, argb(open * 0.9f, 0xE8ECF4), false);
    }

    private void renderPages(GuiGraphics gfx, float cx, float cy, float open) {
        // Dots are drawn only when there is more than one page. The current dot is 10 wide and the
        // others are 5.
        int pages = WheelLayout.pageCount(profiles.size());
        if (pages <= 1) return;
        float y = cy + R_OUTER + POP + 22;
        // Centres a 9-pixel pitch per dot, e.g. three pages start 13.5 left of centre. Dots after
        // the current one shift 5 further right.
        float x0 = cx - pages * 9 / 2f;
        for (int i = 0; i < pages; i++) {
            boolean cur = i == page;
            Ui.roundRect(gfx, x0 + i * 9, y, cur ? 10 : 5, 5, 2.5f,
                    Ui.alpha(cur ? 0xFF4F8BFF : 0xFF8A92A3, open * (cur ? 1.0f : 0.6f)));
            if (cur) x0 += 5; // later dots shift right to make room for the wider active dot
        }
    }

    /**
     * Drawn after the pop, so the help text stays at full size and pinned to the screen bottom.
     */
    private void renderHints(GuiGraphics gfx, float cx, float open) {
        String key = KeyFlowKeyHandler.QUICK_SWITCH.m_90863_().getString();
        int count = WheelLayout.countOnPage(profiles.size(), page);
        // Names the usable digit range for this page, e.g. 4 profiles give "1-4". A full page
        // gives "1-0", and an empty page still reads "1-1".
        String keys = count >= WheelLayout.PAGE_SIZE ? "1-0" : "1-" + Math.max(1, count);
        String hint = "Let go of " + key + " or click to switch \u00b7 " + keys + " to pick \u00b7 Esc to cancel"
                + (WheelLayout.pageCount(profiles.size()) > 1 ? " \u00b7 scroll for more" : "");
        Ui.textCentered(gfx, Ui.fit(hint, f_96543_ - 16, false), cx, f_96544_ - 18,
                argb(open * 0.8f, 0xA9B1C2), false);

        // With one profile or none, switching has no target, so an extra line points to the main
        // OmniKey screen's key.
        if (profiles.size() <= 1) {
            Ui.textCentered(gfx, "Make more profiles in OmniKey ("
                    + KeyFlowKeyHandler.OPEN_SCREEN.m_90863_().getString() + ")", cx, f_96544_ - 30,
                    argb(open * 0.8f, 0x8A92A3), false);
        }
    }

    /**
     * Scales around the anchor point, so the text stays centred horizontally at any scale.
     */
    private void centred(GuiGraphics gfx, String text, float x, float y, float scale, int color, boolean bold) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0);
        gfx.m_280168_().m_85841_(scale, scale, 1f);
        if (bold) Ui.textBold(gfx, text, -Ui.widthBold(text) / 2f, 0, color);
        else Ui.text(gfx, text, -Ui.width(text) / 2f, 0, color);
        gfx.m_280168_().m_85849_();
    }

    // ---- Colour -------------------------------------------------------------

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 8..255, so even a closed wheel's text gets a small alpha, e.g. 0
        // gives 8 and 0.5 gives 127.
        int a = Math.max(8, Math.min(255, (int) (alpha * 255)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Cubic ease-out that runs from 0 to 1 and slows near the end.
     */
    private static float easeOut(float t) {
        float u = 1 - t;
        return 1 - u * u * u;
    }

    // ---- Geometry drawing (petal wedges aren't rounded rects, so bespoke) ---

    private static void begin(VertexFormat.Mode mode) {
        // Culling is off, so fans and strips draw whatever their winding. Every call must be
        // paired with end() on the shared tesselator.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator.m_85913_().m_85915_().m_166779_(mode, DefaultVertexFormat.f_85815_);
    }

    private static void end() {
        // Draws the buffered geometry, then restores the blend and cull state that begin changed.
        Tesselator.m_85913_().m_85914_();
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
    }

    /** Filled annular wedge from angle a0 to a1 (screen coords, clockwise from east). */
    private static void arc(Matrix4f m, float cx, float cy, float rIn, float rOut,
                            double a0, double a1, float r, float g, float b, float a) {
        // About 28 segments per radian with at least 6, e.g. a 0.583 rad petal uses 16 and a full
        // circle uses 175.
        int steps = Math.max(6, (int) (Math.abs(a1 - a0) * 28));
        begin(VertexFormat.Mode.TRIANGLE_STRIP);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        for (int s = 0; s <= steps; s++) {
            double ang = a0 + (a1 - a0) * s / steps;
            float c = (float) Math.cos(ang), sn = (float) Math.sin(ang);
            // Inner and outer vertices alternate, so the triangle strip fills the ring band
            // between the two radii.
            buf.m_252986_(m, cx + c * rIn, cy + sn * rIn, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(m, cx + c * rOut, cy + sn * rOut, 0).m_85950_(r, g, b, a).m_5752_();
        }
        end();
    }

    /** Filled disc with a fan from the centre. */
    private static void disc(Matrix4f m, float cx, float cy, float radius,
                             float r, float g, float b, float a) {
        begin(VertexFormat.Mode.TRIANGLE_FAN);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_252986_(m, cx, cy, 0).m_85950_(r, g, b, a).m_5752_();
        int segs = 64;
        for (int s = 0; s <= segs; s++) {
            // Goes one step past the last segment, back to the start angle, so the fan closes
            // without a seam.
            double ang = -Math.PI * 2 * s / segs;
            buf.m_252986_(m, cx + (float) Math.cos(ang) * radius,
                    cy + (float) Math.sin(ang) * radius, 0).m_85950_(r, g, b, a).m_5752_();
        }
        end();
    }

    /** Transparent circle fading to a dark band at the screen corners. */
    private void drawVignette(Matrix4f m, float cx, float cy, float open) {
        // Reaches 4 beyond the half-diagonal, so the dark outer colour covers the screen corners.
        float far = (float) Math.hypot(f_96543_, f_96544_) / 2f + 4f;
        begin(VertexFormat.Mode.TRIANGLE_FAN);
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        // Only the centre swatch is faint, barely veiling the image behind it.
        buf.m_252986_(m, cx, cy, 0).m_85950_(0f, 0f, 0f, 0.20f * open).m_5752_();
        // Centred vignette frames the game world as though peering through a lens.
        int segs = 48;
        for (int s = 0; s <= segs; s++) {
            double ang = -Math.PI * 2 * s / segs;
            buf.m_252986_(m, cx + (float) Math.cos(ang) * far,
                    cy + (float) Math.sin(ang) * far, 0).m_85950_(0f, 0f, 0f, 0.78f * open).m_5752_();
        }
        end();
    }

    // ---- Items --------------------------------------------------------------

    private static ItemStack iconFor(Profile p) {
        // An id that doesn't parse, isn't registered, or maps to Items.f_41852_ falls back to a
        // fixed item, so no slot is blank.
        var rl = ResourceLocation.m_135820_(p.getIconItem());
        Item item = rl != null ? ForgeRegistries.ITEMS.getValue(rl) : null;
        return item == null || item == Items.f_41852_ ? new ItemStack(Items.f_42522_) : new ItemStack(item);
    }

    private void playSound(SoundEvent sound, float pitch, float volume) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    // ---- Actions ------------------------------------------------------------

    private void confirm() {
        // Switches only when a real slot on the current page is hovered. Either way the screen
        // then closes.
        int count = WheelLayout.countOnPage(profiles.size(), page);
        if (profileManager != null && hovered >= 0 && hovered < count) {
            Profile selected = profiles.get(page * WheelLayout.PAGE_SIZE + hovered);
            profileManager.switchTo(selected.getId());
            playSound(SoundEvents.f_11871_, 1.25f, 0.6f);
        }
        m_7379_();
    }

    /**
     * Matches both the input type and the code, so a mouse button never matches a keyboard binding
     * with the same number.
     */
    private static boolean isQuickSwitchKey(InputConstants.Type type, int code) {
        var key = KeyFlowKeyHandler.QUICK_SWITCH.getKey();
        return key != null && key != InputConstants.f_84822_
                && key.m_84868_() == type && key.m_84873_() == code;
    }

    // ---- Input --------------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are always consumed. A mouse-bound quick-switch key confirms on press only when
        // it was not held at open; otherwise its release does.
        if (isQuickSwitchKey(InputConstants.Type.MOUSE, button)) {
            if (!keyHeldAtOpen) confirm();
            return true;
        }
        // Left click confirms and right click cancels. Other buttons do nothing.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) confirm();
        else if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) m_7379_();
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The release confirms whenever the quick-switch button is bound to the mouse. On the
        // press-again path, confirm() has already closed the screen by then.
        if (isQuickSwitchKey(InputConstants.Type.MOUSE, button)) {
            confirm();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int pages = WheelLayout.pageCount(profiles.size());
        // Scrolling up moves back and scrolling down moves forward.
        int step = delta > 0 ? -1 : 1;
        if (pages > 1) {
            // Wraps in both directions, e.g. page 0 scrolled back with three pages gives (-1 % 3 +
            // 3) % 3 = 2.
            page = ((page + step) % pages + pages) % pages;
            // Keep the cursor meaning something: clamp it onto the shorter last page.
            hovered = Math.min(hovered, WheelLayout.countOnPage(profiles.size(), page) - 1);
        } else if (!profiles.isEmpty()) {
            // Single page: scroll walks the highlight so the wheel is still driveable.
            hovered = ((hovered < 0 ? 0 : hovered) + step + profiles.size()) % profiles.size();
        }
        playSound(SoundEvents.f_12490_.m_203334_(), 1.6f, 0.25f);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes the wheel without switching.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        if (isQuickSwitchKey(InputConstants.Type.KEYSYM, keyCode)) {
            if (!keyHeldAtOpen) confirm();
            return true;
        }
        int count = WheelLayout.countOnPage(profiles.size(), page);
        // Key 1 maps to slot 0 and picks immediately. A digit beyond this page's count is consumed
        // but ignored.
        if (keyCode >= GLFW.GLFW_KEY_1 && keyCode <= GLFW.GLFW_KEY_9) {
            int idx = keyCode - GLFW.GLFW_KEY_1;
            if (idx < count) { hovered = idx; confirm(); }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_0) {
            if (9 < count) { hovered = 9; confirm(); }
            return true;
        }
        // Returns true for every key, so keys not handled above never reach the game while the
        // wheel is open.
        return true;
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Releasing a keyboard-bound quick-switch key confirms the current hover. Every other
        // release is swallowed.
        if (isQuickSwitchKey(InputConstants.Type.KEYSYM, keyCode)) {
            confirm();
            return true;
        }
        return true;
    }
}
