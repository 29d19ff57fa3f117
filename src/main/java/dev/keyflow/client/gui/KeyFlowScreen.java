/*
 * Builds and runs a full-screen binding editor: a title bar of action buttons and a profile pill,
 * a profile tab strip, a keyboard widget, an optional detail panel for the key under the cursor, a
 * footer with counts, and a stack of modals. m_7856_ computes every region's coordinates once into
 * fields, and both drawing and hit-testing read those fields. Each frame, renderTitleBar rebuilds
 * the header buttons and their layout, and the click handler then reuses them. The modal fields
 * hold the shared state: while any is non-null, drawing suppresses hover behind it and input goes
 * only to the topmost modal. Closing the screen saves the profiles, re-syncs vanilla key claims
 * and shows a profile toast.
 */
package dev.keyflow.client.gui;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.KeyFlowClient;
import dev.keyflow.client.armor.ArmorPreview;
import dev.keyflow.client.gui.theme.Frost;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.client.gui.widget.ActionExplorerModal;
import dev.keyflow.client.gui.widget.ConflictResolverModal;
import dev.keyflow.client.gui.widget.KeyBindingModal;
import dev.keyflow.client.gui.widget.KeyboardWidget;
import dev.keyflow.client.gui.widget.ProfileTabBar;
import dev.keyflow.client.gui.widget.SettingsModal;
import dev.keyflow.client.gui.widget.ShareModal;
import dev.keyflow.client.share.ClientShare;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The main bindings screen: title bar, profile tabs, the keyboard, the detail panel and the modals.
 */
public class KeyFlowScreen extends Screen {

    // Palette.
    public static final int BG_DARK       = 0xFF1A1A1F;
    public static final int BG_PANEL      = 0xFF242429;
    public static final int ACCENT        = 0xFF5B8DD9;
    public static final int ACCENT_DIM    = 0xFF3D6AAD;
    public static final int TEXT_PRIMARY  = 0xFFEEEEEE;
    public static final int TEXT_SECONDARY= 0xFF9999AA;
    public static final int SEPARATOR     = 0xFF333340;
    public static final int BOUND_TINT    = 0xFF3A7D44;
    public static final int CONFLICT_TINT = 0xFFB07800;

    /** Margin from each edge. */
    private static final int MARGIN  = 8;
    private static final int HEADER_H = 18;   // title bar with profile + icon buttons
    private static final int TABS_H   = 16;   // profile tab strip
    private static final int FOOTER_H = 10;
    private static final int GAP      = 6;    // vertical gap between the regions

    /** Screen width below which the detail panel is omitted so the keyboard keeps most of the window. */
    private static final int SIDE_PANEL_MIN_SCREEN_W = 500;

    // The screen splits into a keyboard panel and (on wide screens) a detail panel.
    // kbPanelW is the keyboard panel's interior width; the side panel starts at sideX.
    private int headerY, tabsY, contentY, contentH, footerY;
    private int kbPanelW, sideX, sideW;
    /** Key the side panel is describing: the hovered key, holding its last value so
     *  moving the cursor off the keyboard onto the panel does not blank it. -1 = none yet. */
    private int panelKey = -1;

    // Components
    private KeyboardWidget keyboardWidget;
    private ProfileTabBar profileTabBar;

    // Modals.
    private KeyBindingModal    keyModal           = null;
    private ConflictResolverModal conflictModal   = null;
    private SettingsModal          settingsModal      = null;
    private ActionExplorerModal    actionExplorerModal = null;
    private ShareModal             shareModal         = null;

    // Heat-map toggle state — when on, keys are painted by gesture count and the bottom legend shows the scale.
    private boolean heatMapMode = false;

    public KeyFlowScreen() {
        super(Component.m_237113_("OmniKey Bindings"));
    }

    /**
     * Lays the screen out top to bottom from the margins and the fixed band heights, then builds
     * the tab bar and keyboard widget against that layout. It must run before any drawing or input
     * handling, because those read the coordinates and widgets it sets.
     */
    @Override
    protected void m_7856_() {
        // Collect the vanilla and mod key mappings before laying out.
        KeyFlowClient.populateVanillaAndModKeyMappings();

        // Frost: start the theme's backdrop.
        Frost.begin();

        // Lay the whole screen out in one pass.
        headerY   = MARGIN - 2;
        // Worked example: headerY = 8 - 2 = 6, tabsY = 6 + 18 + 6 = 30, contentY = 30 + 16 + 6 =
        // 52.
        tabsY     = headerY + HEADER_H + GAP;   // tabs sit under the title bar
        contentY  = tabsY + TABS_H + GAP;
        // The footer is anchored to the bottom edge. With f_96544_ = 360, footerY = 360 - 8 + 1 -
        // 10 = 343 and contentH = max(40, 343 - 6 + 2 - 52) = 287. The 40 floor keeps the content
        // panel a positive height on very short windows, even if it then overlaps the footer.
        footerY   = f_96544_ - MARGIN + 1 - FOOTER_H;
        contentH  = Math.max(40, footerY - GAP + 2 - contentY);

        // Side panel width. 0 means "too narrow: hide it".
        int maxSide = f_96543_ / 4;
        // The side panel takes a quarter of the width, clamped to 140..200. With f_96543_ = 640:
        // maxSide = 160, so sideW = 160. With 1000: 250 is capped to 200. With 480 the width is
        // below 500, so sideW = 0.
        sideW = f_96543_ >= SIDE_PANEL_MIN_SCREEN_W ? Math.max(140, Math.min(200, maxSide)) : 0;
        // The keyboard panel gets whatever the side panel and its gap leave. With f_96543_ = 640
        // and sideW = 160: 640 - 16 - 166 = 458, and sideX = 8 + 458 + 6 = 472. When sideW is 0,
        // sideX still gets a value but is never used for drawing.
        kbPanelW = f_96543_ - MARGIN * 2 - (sideW > 0 ? sideW + GAP : 0);
        sideX    = MARGIN + kbPanelW + GAP;

        // Profile tab bar (full content width minus margins).
        profileTabBar = new ProfileTabBar(MARGIN, tabsY, f_96543_ - MARGIN * 2, TABS_H,
                KeyFlowMod.getProfileManager(), this::onProfileSelected);
        // Lets the tab bar know when a modal is open.
        profileTabBar.setModalOpenSupplier(this::anyModalOpen);
        m_142416_(profileTabBar);

        // Ensure the active tab is scrolled into view on open.
        profileTabBar.ensureActiveTabVisible();

        // Keyboard inside the keyboard panel; its height follows the width, capped by the panel.
        int pad = 8;
        int kbW = kbPanelW - pad * 2;
        // The height follows a fixed aspect of the width but never exceeds the padded panel
        // height. With kbW = 458 - 16 = 442 and contentH = 287: min(271, round(108.29)) = 108.
        int kbH = Math.min(contentH - pad * 2, Math.round(kbW * 0.245f));
        // Centre the keyboard in whatever the panel has left after the legend.
        int legendBand = contentH - pad * 2 - kbH >= 40 ? 18 : 0;
        int kbAvail = contentH - pad * 2 - legendBand;
        // Centres vertically in the space left after the legend band. Example: kbAvail = 271 - 18
        // = 253, so kbY = 52 + 8 + (253 - 108) / 2 = 132.
        int kbY = contentY + pad + (kbAvail - kbH) / 2;
        keyboardWidget = new KeyboardWidget(MARGIN + pad, kbY, kbW, kbH,
                this::onKeySelected);
        // A rebuilt widget (resize, return from the pinned-keys screen) keeps the screen's heat
        // mode and the key of an open key modal.
        keyboardWidget.setHeatMapMode(heatMapMode);
        if (keyModal != null) keyboardWidget.setSelectedKey(keyModal.getKeyCode());
        // The side panel carries the same information, so the widget's own hover label only repeats it. Show the label only when the panel is hidden.
        keyboardWidget.setModalOpenSupplier(this::anyModalOpen);
        // The hover tooltip is enabled only when sideW is 0, which is when the detail panel is not
        // drawn.
        keyboardWidget.setTooltipsEnabled(sideW == 0);
        m_142416_(keyboardWidget);
    }

    /**
     * Tears down what m_7856_ and the preview started. Frost.end pairs with the Frost.begin call
     * there.
     */
    @Override
    public void m_7861_() {
        ArmorPreview.stop();   // never leave the overlay up behind a closed screen
        Frost.end();
        super.m_7861_();
    }

    /** Translucent tint over the world while in game, an opaque fill otherwise. */
    @Override
    public void m_280273_(net.minecraft.client.gui.GuiGraphics gfx) {
        // The world tint is used only when both f_96541_ and its f_91073_ are non-null. Otherwise
        // the fill is fully opaque, so nothing shows through.
        boolean inWorld = f_96541_ != null && f_96541_.f_91073_ != null;
        int tint = inWorld ? 0x8C080A0F : 0xFF0A0C11;
        gfx.m_280509_(0, 0, f_96543_, f_96544_, tint);
    }

    /**
     * Draws in a fixed order so later layers cover earlier ones: backdrop, title bar, keyboard
     * panel surface, legend and footer, child widgets, detail panel, then either the modal overlay
     * or the pending header tooltip.
     */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // While previewing, only the hint is drawn.
        if (ArmorPreview.active()) {
            // The early return skips even the backdrop, leaving only this hint on top of the world
            // for as long as the preview runs.
            Ui.textCentered(gfx, "Previewing \u00b7 click or press any key to go back",
                    f_96543_ / 2f, f_96544_ - 20, 0xFFE8ECF4, false);
            return;
        }

        m_280273_(gfx);

        // Suppress hover effects on background elements AND keyboard hover
        boolean modal = anyModalOpen();
        // Passing -1 to the background draws means no hit test can match, because every region
        // starts at a positive coordinate. Hover highlights behind a modal therefore stay off,
        // while the modals themselves still receive the real coordinates.
        int mx = modal ? -1 : mouseX;
        int my = modal ? -1 : mouseY;

        // ── Title bar ─────────────────────────────────────────────────────
        renderTitleBar(gfx, mx, my);

        // The surface the keyboard sits on.
        Ui.panel(gfx, MARGIN, contentY, kbPanelW, contentH);

        // ── Legend + bottom status ────────────────────────────────────────
        renderLegend(gfx);
        renderBottomHint(gfx);

        // Children (tab bar, keyboard).
        super.m_88315_(gfx, mouseX, mouseY, partialTick);

        // ── Detail panel ──────────────────────────────────────────────────
        if (sideW > 0) {
            // Follow the cursor, but only while it is over the keyboard. Off it (and inside modals) the panel keeps the last key it described instead of going blank.
            if (!modal && keyboardWidget.getHoveredKey() != -1) {
                // panelKey changes only when a key is actually hovered and no modal is open, so it
                // keeps its last value otherwise.
                panelKey = keyboardWidget.getHoveredKey();
            }
            renderSidePanel(gfx, mx, my);
        }

        // ── Modal overlay ─────────────────────────────────────────────────
        if (modal) {
            // Everything inside this block is pushed forward by 400 on the pose stack so the modal
            // draws over the panels and widgets. The matching pop comes after depth testing is
            // turned back on.
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(0, 0, 400);
            // Draw modals above everything else without depth testing.
            com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
            // Only one modal is drawn, chosen by this priority: share, conflict, key, settings,
            // explorer, then the tab bar's own. The one exception is the explorer, which is also
            // drawn on top when it is open together with the key modal.
            if (shareModal != null) {
                shareModal.render(gfx, mouseX, mouseY);
            } else if (conflictModal != null) {
                conflictModal.render(gfx, mouseX, mouseY, partialTick);
            } else if (keyModal != null) {
                keyModal.render(gfx, mouseX, mouseY, partialTick);
                if (actionExplorerModal != null) {
                    // With the key modal underneath, the explorer gets a further +200 in its own
                    // push and pop so it lands above the key modal.
                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_252880_(0, 0, 200);
                    actionExplorerModal.render(gfx, mouseX, mouseY, partialTick);
                    gfx.m_280168_().m_85849_();
                } else {
                    // Only when the explorer is not open is the header's search button redrawn
                    // above the key modal. This matches the click routing, which lets that button
                    // open the explorer from inside the key modal.
                    renderSearchButtonOverModal(gfx, mouseX, mouseY);
                }
            } else if (settingsModal != null) {
                settingsModal.render(gfx, mouseX, mouseY);
            } else if (actionExplorerModal != null) {
                actionExplorerModal.render(gfx, mouseX, mouseY, partialTick);
            } else if (profileTabBar != null && profileTabBar.hasActiveModal()) {
                // The tab bar's modals are checked in a fixed order, and only the first non-null
                // one is drawn.
                if      (profileTabBar.getNewProfileModal() != null)
                    profileTabBar.getNewProfileModal().render(gfx, mouseX, mouseY);
                else if (profileTabBar.getRenameModal() != null)
                    profileTabBar.getRenameModal().render(gfx, mouseX, mouseY);
                else if (profileTabBar.getTriggerModal() != null)
                    profileTabBar.getTriggerModal().render(gfx, mouseX, mouseY);
                else if (profileTabBar.getIconPickerModal() != null)
                    profileTabBar.getIconPickerModal().render(gfx, mouseX, mouseY);
                else if (profileTabBar.getArmorModal() != null)
                    profileTabBar.getArmorModal().render(gfx, mouseX, mouseY);
            }
            // Re-enable depth testing for later draws.
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            // Pops the 400 translation pushed at the start of the overlay block, so the pose stack
            // is balanced for the next frame.
            gfx.m_280168_().m_85849_();
        } else if (pendingTooltip != null) {
            // The header tooltip, captured by renderTitleBar earlier in the frame, is drawn last
            // so it sits above the child widgets. It is skipped entirely while a modal covers the
            // screen.
            Ui.tooltip(gfx, pendingTooltip, mouseX, mouseY);
        }
        // Cleared every frame, so a tooltip shows only while a button is hovered during that same
        // frame.
        pendingTooltip = null;
    }

    // ── Legend + bottom hint ──────────────────────────────────────────────

    /**
     * The legend explains what the keys mean. In heat view the footer shows the graded scale instead.
     */
    private void renderLegend(net.minecraft.client.gui.GuiGraphics gfx) {
        // Skipped in heat view, because the footer then carries the heat scale instead.
        if (keyboardWidget == null || heatMapMode) return;
        int kbBottom = keyboardWidget.m_252907_() + keyboardWidget.m_93694_();
        int y = contentY + contentH - MARGIN - 10;
        // y sits 10 pixels above the content panel's inner bottom margin. The legend is drawn only
        // when that line is at least 12 pixels below the keyboard's bottom edge. In the example
        // layout, y = 52 + 287 - 18 = 321.
        if (y - kbBottom < 12) return;   // not enough room below the keyboard

        int x = MARGIN + 10;
        int right = MARGIN + kbPanelW - 10;
        // Each call returns the x for the next item. Once an item does not fit, the call returns
        // right, so every later item also fails its fit test and is skipped.
        x = legendItem(gfx, x, y, right, 0x1F4F8BFF, 0x594F8BFF, null,                    "Has actions");
        x = legendItem(gfx, x, y, right, 0x0AFFFFFF, 0x14FFFFFF, Ui.Icon.LINK,            "In a combo");
        x = legendItem(gfx, x, y, right, 0x1FFFB020, 0x59FFB020, null,                    "Conflict");
        legendItem(gfx, x, y, right, 0x0AFFFFFF, 0x14FFFFFF, null,                        "Free");
    }

    private int legendItem(net.minecraft.client.gui.GuiGraphics gfx, int x, int y, int right,
                           int fill, int stroke, Ui.Icon icon, String label) {
        // Item width is a 12-pixel swatch column plus the label plus 14 pixels of spacing.
        int w = 12 + Ui.width(label) + 14;
        if (x + w > right) return right;
        Ui.glass(gfx, x, y, 9, 9, 2.5f, fill, stroke);
        if (icon != null) Ui.icon(gfx, icon, x + 1.5f, y + 1.5f, 6, 0xFF9DBCFF);
        Ui.text(gfx, label, x + 13, y + 1, 0xFF8A92A3);
        return x + w;
    }

    /** Redraws the header's search button above the key modal, where it stays clickable. */
    private void renderSearchButtonOverModal(net.minecraft.client.gui.GuiGraphics gfx, int mouseX, int mouseY) {
        // Uses the x position from the last header layout, so it depends on renderTitleBar having
        // run earlier in this frame.
        int i = searchButtonIndex();
        if (i < 0) return;
        int bx = header.xs()[i];
        boolean hov = Ui.iconButton(gfx, "hdr#search#over", bx, headerY, HEADER_H,
                Ui.Icon.SEARCH, mouseX, mouseY);
        if (hov) Ui.tooltip(gfx, java.util.List.of("Search actions",
                "Searches every action; this key's window",
                "stays open underneath"), mouseX, mouseY);
    }

    /**
     * Stops at the shorter of the button list and the layout's position array, so a mismatch
     * between the two can never index past either. Returns -1 when no layout exists yet or there
     * is no search button.
     */
    private int searchButtonIndex() {
        if (header == null || headerButtons == null) return -1;
        for (int i = 0; i < headerButtons.size() && i < header.xs().length; i++)
            if ("search".equals(headerButtons.get(i).id())) return i;
        return -1;
    }

    /** Whether any modal is open, including the tab bar's own. */
    private boolean anyModalOpen() {
        // The tab bar's modals count too. Anything that checks this, including the widgets given
        // it as a supplier, treats the tab bar's dialogs the same as this screen's own.
        return shareModal != null || keyModal != null || conflictModal != null || settingsModal != null ||
                actionExplorerModal != null ||
                (profileTabBar != null && profileTabBar.hasActiveModal());
    }

    /** The title-bar buttons, left to right. {@code label} draws a text button; otherwise {@code icon} draws an icon button. */
    private record HeaderButton(String id, Ui.Icon icon, String label,
                                java.util.List<String> tooltip, boolean active) {}

    /** Header buttons from the last layout. */
    private java.util.List<HeaderButton> headerButtons = java.util.List.of();

    /**
     * Positions and widths from the most recent title-bar layout. It is null until the first frame
     * is drawn, and the click handler checks for that.
     */
    private ToolbarLayout.Result header;
    /**
     * Set by renderTitleBar when a header button is hovered, read and cleared at the end of
     * m_88315_.
     */
    private java.util.List<String> pendingTooltip;

    /**
     * Rebuilt every frame, so counts and tooltips always reflect the current bindings and share
     * queue. The conflicts button is added first, and only when there is at least one conflicted
     * key. Its text label makes it the only text button.
     */
    private java.util.List<HeaderButton> buildHeaderButtons() {
        java.util.List<HeaderButton> b = new java.util.ArrayList<>();
        int conflicts = dev.keyflow.binding.ConflictDetector
                .conflictedKeys(KeyFlowMod.getActiveBindings()).size();
        // Singular and plural wording: 1 gives "1 conflict", 3 gives "3 conflicts".
        if (conflicts > 0) {
            b.add(new HeaderButton("conflicts", null,
                    conflicts + (conflicts == 1 ? " conflict" : " conflicts"),
                    java.util.List.of("Shared keys",
                            "Keys where two things fire at once: resolve them"), false));
        }
        b.add(new HeaderButton("search", Ui.Icon.SEARCH, null,
                java.util.List.of("Search actions", "Press / anywhere"), false));
        // The share tooltip switches to a count of waiting profiles when any are queued, for
        // example "2 profiles were shared with you".
        int waiting = ClientShare.waitingCount();
        b.add(new HeaderButton("share", Ui.Icon.UPLOAD, null,
                waiting > 0
                        ? java.util.List.of("Share",
                        waiting + (waiting == 1 ? " profile was" : " profiles were")
                                + " shared with you")
                        : java.util.List.of("Share", "Send a profile to someone here, or see what was sent to you"),
                false));
        // The heat button is the only one whose active flag can be true. That flag makes
        // renderTitleBar draw it in its highlighted style.
        b.add(new HeaderButton("heat", Ui.Icon.KEYBOARD, null,
                java.util.List.of("Heat map " + (heatMapMode ? "on" : "off"),
                        "Colour keys by how many gestures they have"), heatMapMode));
        b.add(new HeaderButton("settings", Ui.Icon.SLIDERS, null,
                java.util.List.of("Settings", "Timing, combos, look, HUD and wheel"), false));
        return b;
    }

    /**
     * Text buttons are their label width plus 12. Icon buttons are a fixed 18, the same as
     * HEADER_H, so they come out square.
     */
    private int buttonWidth(HeaderButton hb) {
        return hb.label() != null ? Ui.width(hb.label()) + 12 : HEADER_H;
    }

    /** Draws the header and lays out its buttons, which both the render and the click handler need. */
    private void renderTitleBar(net.minecraft.client.gui.GuiGraphics gfx, int mouseX, int mouseY) {
        // Stores the buttons and layout in fields because m_6375_ hit-tests clicks against exactly
        // what was last drawn here.
        headerButtons = buildHeaderButtons();
        int n = headerButtons.size();
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) widths[i] = buttonWidth(headerButtons.get(i));

        // The same widths array is passed for both width arguments, so the layout works from the
        // same measured sizes in each.
        header = ToolbarLayout.layout(
                MARGIN, f_96543_ - MARGIN, 4, 60, widths, widths);

        for (int i = 0; i < n; i++) {
            HeaderButton hb = headerButtons.get(i);
            int bx = header.xs()[i], bw = header.widths()[i];
            boolean hov;
            if (hb.label() != null) {
                // Text button (the conflict count).
                hov = Ui.hit(mouseX, mouseY, bx, headerY, bw, HEADER_H);
                // Motion.hover returns a value t keyed by "hdr#" plus the button id. The fill is
                // interpolated between the resting and hover colours by that t.
                float t = Motion.hover("hdr#" + hb.id(), hov);
                Ui.glass(gfx, bx, headerY, bw, HEADER_H, 5,
                        Ui.lerp(0x1FFFB020, Ui.alpha(0x59FFB020, 0.5f), t), 0x59FFB020);
                Ui.textCentered(gfx, hb.label(), bx + bw / 2f, headerY + (HEADER_H - 8) / 2f,
                        0xFFFFD08A, false);
            } else if (hb.active()) {
                // The active style has no animation. It uses a fixed fill that switches on hover,
                // plus a bright outline that marks the toggle as on.
                hov = Ui.hit(mouseX, mouseY, bx, headerY, bw, HEADER_H);
                Ui.glass(gfx, bx, headerY, bw, HEADER_H, 5,
                        hov ? 0x334F8BFF : 0x4D4F8BFF, 0xFF6FA0FF);
                Ui.icon(gfx, hb.icon(), bx + (bw - 9) / 2f, headerY + 4.5f, 9, 0xFFFFFFFF);
            } else {
                // Ui.iconButton draws the button and reports the hover state itself.
                hov = Ui.iconButton(gfx, "hdr#" + hb.id(), bx, headerY, HEADER_H, hb.icon(),
                        mouseX, mouseY);
            }

            // Badge: how many shared profiles are waiting.
            int waiting = "share".equals(hb.id())
                    ? ClientShare.waitingCount() : 0;
            // The badge is drawn only on the share button. It overhangs the button's top-right
            // corner by 2 pixels.
            if (waiting > 0) {
                String count = String.valueOf(waiting);
                // The badge is at least 9 pixels wide, so a single digit gets a round pill and
                // longer counts widen it.
                float bwBadge = Math.max(9, Ui.width(count) + 5);
                Ui.roundRect(gfx, bx + bw - bwBadge + 2, headerY - 2, bwBadge, 9, 4.5f, 0xFFFFB4B4);
                Ui.textCentered(gfx, count, bx + bw - bwBadge / 2f + 2, headerY - 1,
                        0xFF1A1206, true);
            }
            // If more than one button reported hover, the last one in the loop sets the tooltip.
            if (hov) pendingTooltip = hb.tooltip();
        }

        // Left side: brand plus the active profile
        int room = header.titleMaxW();
        int x = MARGIN;
        int ty = headerY + 5;
        // The brand icon needs 16 pixels of room, and the brand word needs 22 plus its bold width.
        // The second check is made against room alone, whether or not the icon was drawn.
        if (room >= 16) {
            Ui.glass(gfx, x, headerY + 1, 16, 16, 5, 0x1F4F8BFF, 0x594F8BFF);
            Ui.icon(gfx, Ui.Icon.KEYBOARD, x + 3, headerY + 4, 10, 0xFF9DBCFF);
            x += 22;
        }
        if (room >= 22 + Ui.widthBold("OmniKey")) {
            Ui.textBold(gfx, "OmniKey", x, ty, 0xFFE8ECF4);
            x += Ui.widthBold("OmniKey") + 6;
        }

        ProfileManager pm = KeyFlowMod.getProfileManager();
        // Without a profile manager the pill is skipped, but the brand and buttons above are
        // already drawn.
        if (pm == null) return;
        int hdrRight = MARGIN + room;
        String reason = pm.getActiveReason();
        String name = pm.getActiveProfile().getDisplayName();
        // Full pill with the switch reason first; without the reason if that does not fit;
        // nothing at all if even that does not fit.
        String pill = reason != null ? "Omni Switch: " + name + " \u00B7 " + reason : name;
        int pw = Ui.width(pill) + 18;
        // Example: if "Omni Switch: Mining · near ore" does not fit between x and hdrRight less 4,
        // it is retried as "Omni Switch: Mining". If that also fails, nothing is drawn.
        if (pw > hdrRight - x - 4) {
            pill = reason != null ? "Omni Switch: " + name : name;
            pw = Ui.width(pill) + 18;
        }
        if (pw > hdrRight - x - 4) return;
        // Centred where possible, but kept clear of the title buttons.
        float px = Math.max(x, Math.min((f_96543_ - pw) / 2f, hdrRight - pw - 4));
        Ui.glass(gfx, px, headerY + 2, pw, HEADER_H - 4, (HEADER_H - 4) / 2f,
                reason != null ? 0x1F4F8BFF : 0x0AFFFFFF,
                reason != null ? 0x594F8BFF : 0x14FFFFFF);
        Ui.roundRect(gfx, px + 7, headerY + HEADER_H / 2f - 2, 4, 4, 2,
                reason != null ? 0xFF4F8BFF : 0xFF8A92A3);
        Ui.text(gfx, pill, px + 14, ty, reason != null ? 0xFFC9D8FF : 0xFFA9B1C2);
    }

    /**
     * Ids that match no case do nothing. Each case opens its modal by assigning a field, and each
     * modal gets a close callback that nulls that same field.
     */
    private void onHeaderButton(String id) {
        switch (id) {
            case "search" -> openActionExplorer();
            // The conflict resolver's only close path here is its callback, plus the key handling
            // in m_7933_, which can also null it.
            case "conflicts" -> conflictModal = new ConflictResolverModal(() -> conflictModal = null);
            case "share" -> {
                // The share modal's accept callback closes the modal first, then switches to the
                // received profile through the normal selection path, and finally flashes a footer
                // note.
                shareModal = new ShareModal(
                        ClientShare.waitingCount() > 0,
                        p -> { shareModal = null; onProfileSelected(p);
                            flash("Added \u201C" + p.getDisplayName() + "\u201D", 0xFFC9D8FF); },
                        () -> shareModal = null);
            }
            case "heat" -> {
                // The keyboard widget is told directly, so its colouring and this screen's legend
                // and footer flip together.
                heatMapMode = !heatMapMode;
                keyboardWidget.setHeatMapMode(heatMapMode);
            }
            case "settings" -> settingsModal = new SettingsModal(
                    KeyFlowMod.getProfileManager(), () -> settingsModal = null);
        }
    }

    // ── Detail panel ──────────────────────────────────────────────────────

    /** Top of the panel's "Edit key" button, for hit-testing in {@link #m_6375_}; -1 when not shown. */
    private int sideEditY = -1;

    /** A short note shown briefly in the footer, rather than a dialog covering the screen. */
    private String flashText;
    private int flashColor;
    /**
     * flashUntil is compared against net.minecraft.Util.m_137550_ in renderBottomHint. The note
     * shows while that clock is below this value.
     */
    private long flashUntil;

    /**
     * Describes panelKey: its label, how the key behaves, its gestures and combos, other mappings
     * on the same key, a conflict line, and an Edit button. Each section is drawn only while it
     * fits above bottom, so a short panel drops the lower sections rather than overlapping the
     * button.
     */
    private void renderSidePanel(net.minecraft.client.gui.GuiGraphics gfx, int mouseX, int mouseY) {
        Ui.panel(gfx, sideX, contentY, sideW, contentH);
        int pad = 10;
        int x = sideX + pad;
        int w = sideW - pad * 2;
        // Reset every frame so m_6375_ reacts to the Edit button only when this frame actually
        // drew it. It stays -1 on the placeholder path below.
        sideEditY = -1;

        if (panelKey == -1) {
            Ui.icon(gfx, Ui.Icon.KEYBOARD, sideX + sideW / 2f - 8, contentY + contentH / 2f - 18, 16, 0xFF8A92A3);
            Ui.textCentered(gfx, "Hover a key", sideX + sideW / 2f, contentY + contentH / 2f + 2, 0xFFA9B1C2, true);
            Ui.textCentered(gfx, "to see what it does", sideX + sideW / 2f, contentY + contentH / 2f + 13, 0xFF8A92A3, false);
            return;
        }

        String label = KeyboardWidget.labelFor(panelKey);
        // Falls back to the vanilla key name when the keyboard widget has no label of its own for
        // this code.
        if (label == null) label = VanillaKeybindClaimer.keyName(panelKey);

        // ── The key itself ────────────────────────────────────────────────
        int y = contentY + pad;
        int cap = 22;
        // The keycap is at least 22 pixels wide and grows with the label, and the text beside it
        // shrinks to fit the remainder.
        int capW = Math.max(cap, Ui.widthBold(label) + 10);
        Ui.glass(gfx, x, y, capW, cap, 5, 0x1F4F8BFF, 0x594F8BFF);
        Ui.textCentered(gfx, label, x + capW / 2f, y + (cap - 8) / 2f, 0xFFFFFFFF, true);
        Ui.textFit(gfx, "Key " + label, x + capW + 8, y + 2, w - capW - 8, 0xFFE8ECF4, true);
        Ui.textFit(gfx, modeText(panelKey), x + capW + 8, y + 13, w - capW - 8, 0xFF8A92A3, false);
        y += cap + 10;

        // ── What is bound ─────────────────────────────────────────────────
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // KeyInspection.of gets the active bindings and panelKey, plus mc.f_91066_.f_92059_ when
        // f_91066_ is set and null otherwise. Its active and others results feed the sections
        // below.
        dev.keyflow.binding.KeyInspection.Result r =
                dev.keyflow.binding.KeyInspection.of(KeyFlowMod.getActiveBindings(),
                        mc.f_91066_ != null ? mc.f_91066_.f_92059_ : null, panelKey);

        // bottom leaves room for the 18-pixel Edit button plus an 8-pixel gap above it.
        int bottom = contentY + contentH - pad - 18 - 8;           // where the button sits
        // Active bindings are split by descriptor kind: non-combo ones are listed as gestures,
        // combo ones in their own section.
        java.util.List<dev.keyflow.binding.KeyBinding> gestures = r.active().stream()
                .filter(b -> !b.getDescriptor().isCombo()).toList();
        java.util.List<dev.keyflow.binding.KeyBinding> combos = r.active().stream()
                .filter(b -> b.getDescriptor().isCombo()).toList();

        // The Gestures section is always attempted so an empty key still says "Nothing yet".
        // Combos appear only when there are some.
        y = sideSection(gfx, "Gestures", gestures, x, y, w, bottom, false);
        if (!combos.isEmpty()) {
            y = sideSection(gfx, "Combos", combos, x, y, w, bottom, true);
        }

        // Conflict story, as text + glyph (never colour alone).
        if (!r.others().isEmpty() && y + 22 < bottom) {
            Ui.label(gfx, "Also on this key", x, y);
            y += 11;
            // Lists the other mappings reported on this key by their translated names, stopping
            // once a row would pass bottom.
            for (net.minecraft.client.KeyMapping km : r.others()) {
                if (y + 12 > bottom) break;
                Ui.textFit(gfx, Component.m_237115_(km.m_90860_()).getString(), x, y, w, 0xFFFFD08A, false);
                y += 11;
            }
            y += 4;
        }
        // The summary line is chosen by r.hasConflicts() and uses an icon as well as colour.
        if (y + 10 < bottom) {
            boolean conflict = r.hasConflicts();
            Ui.icon(gfx, conflict ? Ui.Icon.INFO : Ui.Icon.CHECK, x, y, 8, conflict ? 0xFFFFD08A : 0xFF9DBCFF);
            Ui.text(gfx, conflict ? "Something else shares this key" : "No conflicts", x + 12, y, 0xFFA9B1C2);
        }

        // ── Action ────────────────────────────────────────────────────────
        sideEditY = contentY + contentH - pad - 18;
        // The button is always placed at its fixed spot at the panel's foot, and sideEditY records
        // its top for the click test in m_6375_.
        Ui.button(gfx, "side#edit", x, sideEditY, w, 18, "Edit key", Ui.Icon.PENCIL,
                Ui.Kind.PRIMARY, mouseX, mouseY);
    }

    /**
     * Draws a titled list and returns the y to continue from. A section needs 22 pixels for its
     * title and one row, and returns y unchanged if that is not available.
     */
    private int sideSection(net.minecraft.client.gui.GuiGraphics gfx, String title,
                            java.util.List<dev.keyflow.binding.KeyBinding> rows,
                            int x, int y, int w, int bottom, boolean combo) {
        if (y + 22 > bottom) return y;
        Ui.label(gfx, title, x, y);
        y += 11;
        // An empty list still takes a placeholder row and advances y by 20.
        if (rows.isEmpty()) {
            Ui.slot(gfx, x, y, w, 14, 3);
            Ui.text(gfx, "Nothing yet", x + 6, y + 3, 0xFF8A92A3);
            return y + 20;
        }
        int shown = 0;
        for (dev.keyflow.binding.KeyBinding b : rows) {
            // When the next 14-pixel row would cross bottom, the remaining count replaces the
            // rest. Example: 5 rows with room for 2 shows "+3 more".
            if (y + 14 > bottom) {
                Ui.text(gfx, "+" + (rows.size() - shown) + " more", x + 6, y, 0xFF8A92A3);
                return y + 12;
            }
            Ui.roundRect(gfx, x, y, w, 14, 3, 0x0AFFFFFF);
            // The gesture, in words: "Scroll up", "Double tap"; combos use the combo label.
            String g = combo ? VanillaKeybindClaimer.formatGestureLabel(b.getDescriptor())
                    : gestureName(b.getDescriptor());
            // The gesture text may take at most half the row. The action name gets the rest, less
            // 16 pixels of padding, and is right-aligned.
            int gw = Math.min(Ui.width(g), w / 2);
            Ui.textFit(gfx, g, x + 5, y + 3, gw + 1, combo ? 0xFFC9D8FF : 0xFFA9B1C2, combo);
            String action = Ui.fit(b.getAction().getDisplayName(), w - gw - 16, false);
            Ui.text(gfx, action, x + w - 5 - Ui.width(action), y + 3, 0xFFE8ECF4);
            y += 16;
            shown++;
        }
        return y + 4;
    }

    /** A gesture named the way a person would say it, not the interaction-type enum. */
    private static String gestureName(dev.keyflow.input.InputDescriptor d) {
        // Every interaction type maps to a fixed phrase. The switch has no default, so any new
        // constant needs a case here.
        String base = switch (d.getInteractionType()) {
            case SINGLE_TAP      -> "Tap";
            case DOUBLE_TAP      -> "Double tap";
            case TRIPLE_TAP      -> "Triple tap";
            case QUAD_TAP        -> "Quadruple tap";
            case HOLD_SHORT      -> "Short hold";
            case HOLD_MEDIUM     -> "Medium hold";
            case HOLD_LONG       -> "Long hold";
            case HOLD_VERY_LONG  -> "Very long hold";
            case RELEASE         -> "Release";
            case SCROLL_UP       -> "Scroll up";
            case SCROLL_DOWN     -> "Scroll down";
            case COMBO           -> "Combo";
        };
        int m = d.getModifiers();
        // Modifier bits: 2 = Ctrl, 4 = Alt, 1 = Shift.
        String mods = ((m & dev.keyflow.input.InputDescriptor.MOD_CTRL) != 0 ? "Ctrl + "  : "")
                   + ((m & dev.keyflow.input.InputDescriptor.MOD_ALT) != 0 ? "Alt + "   : "")
                   + ((m & dev.keyflow.input.InputDescriptor.MOD_SHIFT) != 0 ? "Shift + " : "");
        // With modifiers the phrase is lower-cased after the prefix. Example: m = 3 gives "Ctrl +
        // Shift + double tap". The prefix order is always Ctrl, Alt, Shift, whatever the bit
        // order.
        return mods.isEmpty() ? base : mods + base.toLowerCase(java.util.Locale.ROOT);
    }

    /** How the key behaves, in words. "automatic" is added when the mode was not chosen by the player. */
    private static String modeText(int key) {
        // Derives the wording from KeyOwnership.decide with 0 as the third argument. Keys without
        // gestures get "In a combo" or "Fires on press", and keys with gestures get Passthrough or
        // Exclusive.
        dev.keyflow.binding.BindingRegistry reg = KeyFlowMod.getActiveBindings();
        dev.keyflow.input.KeyOwnership.Decision d =
                dev.keyflow.input.KeyOwnership.decide(reg, key, 0);
        if (!d.hasGestures()) return d.comboMember() ? "In a combo" : "Fires on press";
        // With no binding registry, the stored mode is treated as AUTO, so the wording gains the
        // "automatic" suffix.
        dev.keyflow.input.KeyOwnership.Mode stored = reg != null
                ? reg.getKeyMode(key) : dev.keyflow.input.KeyOwnership.Mode.AUTO;
        String mode = d.passthrough() ? "Passthrough" : "Exclusive";
        // Example: a passthrough key whose stored mode is AUTO reads "Passthrough · automatic". A
        // stored non-AUTO mode drops the suffix.
        return stored == dev.keyflow.input.KeyOwnership.Mode.AUTO
                ? mode + " \u00b7 automatic" : mode;
    }

    /** Flash a short confirmation in the footer for four seconds. */
    private void flash(String text, int color) {
        flashText = text;
        flashColor = color;
        // Each call overwrites any note still showing, so only the latest flash is visible.
        flashUntil = net.minecraft.Util.m_137550_() + 4000;
    }

    /**
     * The bottom status line: what is bound, and which keys, at a glance.
     */
    private void renderBottomHint(net.minecraft.client.gui.GuiGraphics gfx) {
        // Counts bound input from the active registry and writes it left to right as stats. The
        // right side shows a flashed note, the heat scale, or the default hint, in that priority.
        int sy = footerY + 1;
        dev.keyflow.binding.BindingRegistry activeBindings = KeyFlowMod.getActiveBindings();
        java.util.Set<Integer> boundKeys = new java.util.HashSet<>();
        java.util.Set<dev.keyflow.input.InputDescriptor> combos = new java.util.HashSet<>();
        int totalBindings = 0;
        if (activeBindings != null) {
            for (dev.keyflow.binding.KeyBinding b : activeBindings.getAllBindings()) {
                // Unbound bindings are excluded from every count.
                if (b.isUnbound()) continue;
                totalBindings++;
                dev.keyflow.input.InputDescriptor d = b.getDescriptor();
                // Combo member keys count as bound keys. Combos are counted once per distinct
                // descriptor, as the set's equality decides. Example: a tap and a double tap on A
                // plus a combo of A and B gives 3 bindings, 2 keys and 1 combo.
                if (d.isCombo()) {
                    combos.add(d);
                    for (int m : d.getMembers()) boundKeys.add(m);
                } else {
                    boundKeys.add(d.getKeyCode());
                }
            }
        }

        int x = MARGIN + 2;
        x = stat(gfx, x, sy, totalBindings, totalBindings == 1 ? "binding" : "bindings");
        x = stat(gfx, x, sy, boundKeys.size(), boundKeys.size() == 1 ? "key" : "keys");
        if (!combos.isEmpty()) {
            x = stat(gfx, x, sy, combos.size(), combos.size() == 1 ? "combo" : "combos");
        }
        // used is where the stats end plus an 8-pixel gap. The right-hand text must stay right of
        // it.
        int used = x + 8;

        // In heat view the right side is the graded scale instead of the
        // generic "click a key" hint. A flashed note still takes priority.
        String right;
        int color;
        // An unexpired flash wins even in heat view, so the scale is hidden until the note times
        // out.
        if (flashText != null && net.minecraft.Util.m_137550_() < flashUntil) {
            right = flashText; color = flashColor;
        } else if (heatMapMode) {
            renderHeatLegend(gfx, used, sy);   // draws itself, or nothing if it does not fit
            return;
        } else {
            right = "Click a key to edit it \u00b7 / to search \u00b7 Esc to close";
            // Falls back to the short hint when the full one would not fit after the stats. The
            // fit call below then trims either one further if needed.
            if (used + Ui.width(right) + 8 > f_96543_) right = "Click a key to edit it";
            color = 0xFF8A92A3;
        }
        right = Ui.fit(right, Math.max(0, f_96543_ - used - 8 - 2), false);
        // Right-aligned to end MARGIN + 2 pixels from the right edge.
        Ui.text(gfx, right, f_96543_ - MARGIN - 2 - Ui.width(right), sy, color);
    }

    /** Bold value plus a muted word. */
    private int stat(net.minecraft.client.gui.GuiGraphics gfx, int x, int y, int n, String word) {
        // Returns the x for the next stat, leaving a 10-pixel gap after the word.
        String num = String.valueOf(n);
        Ui.textBold(gfx, num, x, y, 0xFFA9B1C2);
        x += Ui.widthBold(num) + 3;
        Ui.text(gfx, word, x, y, 0xFF8A92A3);
        return x + Ui.width(word) + 10;
    }

    /** The graded scale for heat view, drawn only if it fits. */
    private void renderHeatLegend(net.minecraft.client.gui.GuiGraphics gfx, int minX, int sy) {
        // The total width is measured first, and the whole scale is skipped rather than clipped
        // when it would start left of minX.
        String[] labels = { "0", "1", "2", "3", "4", "5+" };
        int w = Ui.width("Gestures per key") + 6;
        for (String l : labels) w += Ui.width(l) + 14;
        int x = f_96543_ - MARGIN - 2 - w;
        if (x < minX) return;
        Ui.text(gfx, "Gestures per key", x, sy, 0xFF8A92A3);
        x += Ui.width("Gestures per key") + 6;
        for (int i = 0; i < labels.length; i++) {
            // Opacity rises by 0.13 per step from 0.14: labels 1..5+ get 0.14, 0.27, 0.40, 0.53
            // and 0.66. The 0.75 cap is never reached with six labels.
            int fill = i == 0 ? 0x0AFFFFFF
                    : Ui.alpha(0xFF4F8BFF,
                    Math.min(0.75f, 0.14f + 0.13f * (i - 1)));
            Ui.glass(gfx, x, sy, 8, 8, 2, fill, 0x14FFFFFF);
            Ui.text(gfx, labels[i], x + 10, sy, 0xFFA9B1C2);
            x += Ui.width(labels[i]) + 14;
        }
    }

    // ── Callbacks ─────────────────────────────────────────────────────────

    private void onKeySelected(int keyCode) {
        // The modal's close callback also clears the keyboard selection, so the highlight lasts
        // exactly as long as the modal.
        keyModal = new KeyBindingModal(keyCode,
                () -> { keyModal = null; keyboardWidget.setSelectedKey(-1); });
        keyboardWidget.setSelectedKey(keyCode);
    }

    private void onProfileSelected(Profile profile) {
        ProfileManager pm = KeyFlowMod.getProfileManager();
        // Switches only when the chosen profile is not already active, but the vanilla claims are
        // re-synced either way.
        if (!pm.getActiveProfile().getId().equals(profile.getId())) pm.switchTo(profile.getId());
        // Bring the vanilla key claims in line with the newly active bindings.
        VanillaKeybindClaimer.getInstance()
                .sync(KeyFlowMod.getActiveBindings());
        // The key, conflict and explorer modals are closed because they refer to the old bindings.
        // Share and settings are left as they are.
        keyModal            = null;
        conflictModal       = null;
        actionExplorerModal = null;
        keyboardWidget.setSelectedKey(-1);
        profileTabBar.ensureActiveTabVisible();
    }

    /**
     * Replaces any explorer already open. Closing it resets the keyboard's highlighted search key
     * to 0, and picking a result highlights that key without opening the key modal.
     */
    public void openActionExplorer() {
        actionExplorerModal = new ActionExplorerModal(
                KeyFlowMod.getActionRegistry(),
                () -> { actionExplorerModal = null; if (keyboardWidget != null) keyboardWidget.setHighlightedSearchKey(0); },
                key -> {
                    // Don't open the key binding modal — just highlight the key on the keyboard so the user can see where this action is bound.
                    if (keyboardWidget != null) keyboardWidget.setHighlightedSearchKey(key);
                }
        );
    }

    // ── Input delegation ──────────────────────────────────────────────────
    // While a modal is open, events go to it and nothing behind it.

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Any click dismisses the preview.
        if (ArmorPreview.active()) {
            // The click that ends the preview is consumed and goes nowhere else.
            ArmorPreview.stop();
            return true;
        }
        // Clicks go to the first open modal in this order: share, explorer, key, conflict,
        // settings, tab bar. The explorer comes before the key modal, so when both are open it
        // gets the clicks.
        if (shareModal != null) return shareModal.mouseClicked(mouseX, mouseY, button);
        if (actionExplorerModal != null) return actionExplorerModal.mouseClicked(mouseX, mouseY, button);
        if (keyModal != null) {
            // A click on the header search button opens search above the modal.
            int si = searchButtonIndex();
            // Hit-tests against the header layout from the last frame, where the search button is
            // redrawn above the key modal.
            if (si >= 0 && mouseY >= headerY && mouseY < headerY + HEADER_H
                    && mouseX >= header.xs()[si] && mouseX < header.xs()[si] + header.widths()[si]) {
                openActionExplorer();
                return true;
            }
            return keyModal.mouseClicked(mouseX, mouseY, button);
        }
        if (conflictModal != null) return conflictModal.mouseClicked(mouseX, mouseY, button);
        if (settingsModal != null) return settingsModal.mouseClicked(mouseX, mouseY, button);
        if (profileTabBar != null && profileTabBar.hasActiveModal())
            return profileTabBar.m_6375_(mouseX, mouseY, button);
        // Header buttons take clicks in their band before the widgets do.
        if (header != null && mouseY >= headerY && mouseY < headerY + HEADER_H) {
            // Only clicks inside the header band reach this loop. The first button whose
            // horizontal span contains the cursor wins, and the click is consumed.
            for (int k = 0; k < headerButtons.size(); k++) {
                int bx = header.xs()[k];
                if (mouseX >= bx && mouseX < bx + header.widths()[k]) {
                    onHeaderButton(headerButtons.get(k).id());
                    return true;
                }
            }
        }
        // "Edit key" in the detail panel opens the key modal for the key it describes.
        if (sideEditY >= 0 && panelKey != -1 && Ui.hit(mouseX, mouseY, sideX + 10, sideEditY, sideW - 20, 18)) {
            // The click test reuses the panel's padding of 10 on each side, so the hit box matches
            // the drawn button's x and width.
            onKeySelected(panelKey);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Scrolling follows the same modal priority as clicks. With no modal, the tab bar takes the
     * wheel only when the cursor is over it.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (shareModal != null) return shareModal.mouseScrolled(mouseX, mouseY, delta);
        if (actionExplorerModal != null) return actionExplorerModal.mouseScrolled(mouseX, mouseY, delta);
        if (keyModal != null) return keyModal.mouseScrolled(mouseX, mouseY, delta);
        if (conflictModal != null) return conflictModal.mouseScrolled(mouseX, mouseY, delta);
        if (settingsModal != null) return settingsModal.mouseScrolled(mouseX, mouseY, delta);
        // Scroll goes to the tab bar when it has a modal open or is under the cursor.
        if (profileTabBar != null && (profileTabBar.hasActiveModal()
                || profileTabBar.m_5953_(mouseX, mouseY)))
            return profileTabBar.m_6050_(mouseX, mouseY, delta);
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Drags never reach the widgets while a modal is open. Only the key and settings modals
     * receive them, and the others swallow them.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (shareModal != null) return true;
        if (actionExplorerModal != null) return true;   // never let a drag through to the keyboard behind
        if (keyModal != null) { keyModal.mouseDragged(mouseX, mouseY, button, dragX, dragY); return true; }
        if (conflictModal != null) return true;
        if (settingsModal != null) { settingsModal.mouseDragged(mouseX, mouseY, button, dragX, dragY); return true; }
        if (profileTabBar != null && profileTabBar.hasActiveModal()) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Mirrors the drag routing, so a press started in a modal is never released into the keyboard
     * behind it.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (shareModal != null) return true;
        if (actionExplorerModal != null) return true;
        if (keyModal != null) { keyModal.mouseReleased(mouseX, mouseY, button); return true; }
        if (conflictModal != null) return true;
        if (settingsModal != null) { settingsModal.mouseReleased(mouseX, mouseY, button); return true; }
        if (profileTabBar != null && profileTabBar.hasActiveModal()) return true;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Key releases go to the key modal when it is the top modal; otherwise to the screen. */
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // The key modal gets releases only when neither the share modal nor the explorer is above
        // it.
        if (shareModal == null && actionExplorerModal == null && keyModal != null) return keyModal.keyReleased(keyCode);
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (ArmorPreview.active()) {
            ArmorPreview.stop();
            return true;
        }
        // Key presses follow the click priority: share, explorer, key, conflict, settings, then
        // the tab bar.
        if (shareModal != null) return shareModal.keyPressed(keyCode, scanCode, modifiers);
        if (actionExplorerModal != null) // Key handling inside the explorer; nothing reaches the keyboard behind it.
            return actionExplorerModal.keyPressed(keyCode, scanCode, modifiers);
        if (keyModal != null) return keyModal.keyPressed(keyCode, scanCode, modifiers);
        if (conflictModal != null) {
            // The conflict modal consumes every key. Escape also closes it, and nothing passes
            // through to the screen.
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) { conflictModal = null; return true; }
            return true;
        }
        if (settingsModal != null) return settingsModal.keyPressed(keyCode, scanCode, modifiers);
        if (profileTabBar != null && profileTabBar.m_7933_(keyCode, scanCode, modifiers)) return true;
        // "/" and Ctrl+F both open Action Explorer, unless a tab-bar dialog is open and takes the
        // typed "/" itself. The "/" is also delivered to charTyped(), so charTyped swallows it.
        if (profileTabBar != null && profileTabBar.hasActiveModal()) return super.m_7933_(keyCode, scanCode, modifiers);
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SLASH
                || (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F
                && (modifiers & org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL) != 0)) {
            openActionExplorer();
            // Only the slash sets the flag, because Ctrl+F produces no slash character for m_5534_
            // to swallow.
            swallowSlash = (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_SLASH);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Receives typed characters after m_7933_. Routing stops at the first open modal, and some
     * modals swallow characters without handling them.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // The slash handled in keyPressed gets swallowed here so it doesn't leak into a newly focused search box.
        if (swallowSlash) {
            // The flag is cleared on the very next character even when it is not '/', so at most
            // one character is ever swallowed.
            swallowSlash = false;
            if (codePoint == '/') return true;
        }
        if (shareModal != null) return true;
        if (actionExplorerModal != null) return actionExplorerModal.charTyped(codePoint, modifiers);
        if (keyModal != null)     return keyModal.charTyped(codePoint, modifiers);
        if (conflictModal != null) return true;
        if (settingsModal != null) return true;
        if (profileTabBar != null && profileTabBar.m_5534_(codePoint, modifiers)) return true;
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Set in m_7933_ and consumed by the next m_5534_ call.
     */
    private boolean swallowSlash = false;

    public boolean m_7043_() { return false; }

    /**
     * Saves the profile manager first, then re-syncs vanilla key claims, then toasts the active
     * profile's name before handing over to the superclass.
     */
    @Override
    public void m_7379_() {
        // Persist any binding changes made while the screen was open.
        dev.keyflow.config.ConfigSerializer.save(KeyFlowMod.getProfileManager());
        // Bring the vanilla key claims in line with the active bindings.
        VanillaKeybindClaimer.getInstance()
                .sync(KeyFlowMod.getActiveBindings());
        // Show the HUD toast with the active profile's name on close.
        ProfileManager pmForToast = KeyFlowMod.getProfileManager();
        // The toast is skipped when there is no profile manager or no active profile, but saving
        // and syncing above still run.
        if (pmForToast != null && pmForToast.getActiveProfile() != null) {
            dev.keyflow.hud.HudOverlay.getInstance()
                    .notifyProfileToast(pmForToast.getActiveProfile().getDisplayName());
        }
        super.m_7379_();
    }

    // ── Static open helper ────────────────────────────────────────────────

    public static void open() {
        // Each call builds a fresh instance, so no panel, modal or heat state carries over from an
        // earlier opening.
        net.minecraft.client.Minecraft.m_91087_()
                .m_91152_(new KeyFlowScreen());
    }
}
