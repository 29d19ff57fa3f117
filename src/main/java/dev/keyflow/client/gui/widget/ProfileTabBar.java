/*
 * Draws a sideways-scrolling row of profile tabs, a New button and a two-click reset button, and
 * turns clicks, keys, wheel turns and typed characters into profile actions through
 * ProfileManager. Drawing and click handling each rebuild the same Layout from the manager's
 * current profiles, so positions never go stale between them. The rename, rule, icon, armor and
 * new-profile dialogs live in nullable fields; while one is set, input goes to it first and the
 * tabs are drawn as if the pointer were elsewhere. Deleting and resetting each arm on a first
 * click and act on a second click within 3000 ms. Changes are saved through ConfigSerializer and
 * reported to the onProfileSelected callback.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.profile.ModProfiles;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The profile tab bar. Every tab is a rounded slot carrying its item and name; the active one is lit to
 * the accent and carries its actions beside it. An overflowing list scrolls instead of clipping.
 */
public final class ProfileTabBar extends AbstractWidget {
    /**
     * Side of the item slot in a tab. The label starts 6 + ICON + 5 = 23 pixels into the tab, and
     * on the active tab a click left of 6 + ICON + 2 = 20 opens the icon picker.
     */
    private static final int ICON = 12;
    /**
     * Width of each action glyph's hit box; each action also takes 2 more pixels of spacing when
     * the tab width is built.
     */
    private static final int ACTION = 12;
    /**
     * Spacing between tabs; it also sets the GAP * 2 = 8 gutter before the reset button and the
     * GAP * 4 = 16 margin used when scrolling the active tab into view.
     */
    private static final int GAP = 4;
    /**
     * Clock value from Util.m_137550_() until which a second click on the reset button performs
     * the reset; 0 or any past value means disarmed.
     */
    private long resetArmedUntil;

    private final ProfileManager profileManager;
    private final Consumer<Profile> onProfileSelected;
    /**
     * Pixels the tab strip is shifted left; drawing and wheel handling clamp it to the range 0 to
     * maxScroll of the current layout.
     */
    private int scrollOffset = 0;
    /**
     * Lets the owning screen report a dialog of its own, so the tabs ignore the pointer while that
     * dialog is up.
     */
    private BooleanSupplier modalOpenSupplier = () -> false;

    /**
     * Each dialog field is non-null exactly while its dialog is open; every dialog gets a callback
     * that sets its field back to null.
     */
    private RenameProfileModal renameModal = null;
    private RuleEditorModal triggerModal = null;
    private ProfileIconPickerModal iconPickerModal = null;
    private NewProfileModal newProfileModal = null;
    private ArmorSetModal armorModal = null;

    /**
     * Removing a profile asks for a second click. The first click arms it—the delete glyph turns red and
     * the tooltip says "Click again to delete"—and a click on that same tab within three seconds deletes
     * it. Waiting, or clicking anything else, costs nothing.
     */
    private String deleteArmedId;
    /**
     * Deadline for deleteArmedId, 3000 ms after the arming click; past it, deleteArmed reports
     * false even if the id is still stored.
     */
    private long deleteArmedUntil;
    /** The profile whose delete is armed when the current click arrives. */
    private String armedAtClick;

    /**
     * Only stores references. The profile list is read on every layout, so the bar follows changes
     * made elsewhere without being rebuilt.
     */
    public ProfileTabBar(int x, int y, int width, int height, ProfileManager profileManager,
            Consumer<Profile> onProfileSelected) {
        super(x, y, width, height, Component.m_237119_());
        this.profileManager = profileManager;
        this.onProfileSelected = onProfileSelected;
    }

    public void setModalOpenSupplier(BooleanSupplier supplier) {
        // A null supplier is replaced by one that always answers false, so render can call it
        // unconditionally.
        this.modalOpenSupplier = supplier != null ? supplier : () -> false;
    }

    // ---- Layout, shared by drawing and hit testing so x → tab always agrees ----

    private record Tab(Profile profile, boolean active, int x, int w, int ruleX, int armorX, int renameX, int deleteX) {}

    /**
     * Tab.x is measured from the start of the scrolling strip, and each action offset from the
     * tab's own left edge, with -1 where the tab has no such action. newX is where New starts,
     * contentW is the strip's full width, and areaX with areaW is the visible window left of the
     * reset button.
     */
    private record Layout(
            List<Tab> tabs, int newX, int newW, int areaX, int areaW, int resetX, int resetW, int contentW) {}

    /** The label for the reset button, so both its width and its clicked state read off the same words. */
    private String resetLabel(boolean armed) {
        return armed ? "Click to confirm" : "Reset profile";
    }

    private Layout layout() {
        // Copied, so the loop works on a snapshot of the manager's list.
        List<Profile> profiles = new ArrayList<>(profileManager.getAllProfiles());
        String activeId = profileManager.getActiveProfile().getId();

        // "Reset profile" flips to "Click to confirm" once armed, and a button is sized once. Size it to
        // the longer of the two so arming doesn't shove or chop the tabs beside it.
        boolean armed = Util.m_137550_() < resetArmedUntil;
        int resetW = Math.max(Ui.width(resetLabel(false)), Ui.width(resetLabel(true))) + 14;
        // The reset button is pinned to end at m_252754_() + m_5711_(), and the tab window stops
        // GAP * 2 short of it. For example, a 400-wide bar at 0 with a 90-wide button gives resetX
        // 310 and areaW 302.
        int resetX = m_252754_() + m_5711_() - resetW;
        int areaX = m_252754_();
        int areaW = resetX - GAP * 2 - areaX;

        List<Tab> tabs = new ArrayList<>();
        // x runs along the strip from 0; each tab adds its width plus GAP, so after the loop x is
        // where New begins.
        int x = 0;
        for (Profile p : profiles) {
            boolean active = p.getId().equals(activeId);
            boolean isDefault = "default".equals(p.getId());
            int labelW = active ? Ui.widthBold(p.getDisplayName()) : Ui.width(p.getDisplayName());
            // The base width is 31 plus the label: 6 of left padding, the icon, 5 before the label
            // and 8 after it. Active tabs measure the label in bold, so a tab's width changes when
            // it becomes active.
            int w = 6 + ICON + 5 + labelW + 8;
            int ruleX = -1, armorX = -1, renameX = -1, deleteX = -1;
            // Worked example for an active non-default tab with a 40-pixel label: 71, then 73;
            // rule at 73, armor at 87, rename at 101, delete at 115, ending at 131 after the
            // trailing 2. The default profile with the same label ends at 103, with armor at 73
            // and rename at 87.
            if (active) {
                w += 2;
                if (!isDefault) {
                    ruleX = w;
                    w += ACTION + 2;
                }
                // "Default" gets no rule and cannot be deleted; it still takes an armor set and a rename.
                armorX = w;
                w += ACTION + 2;
                renameX = w;
                w += ACTION + 2;
                if (!isDefault) {
                    deleteX = w;
                    w += ACTION + 2;
                }
                w += 2;
            } else if (p.isAutoProfile()) {
                // An unlit mark, so a glance at the bar shows this profile runs itself.
                w += 7 + 2;
            }
            // Action offsets are stored relative to the tab's left edge; drawing and clicking add
            // the tab's on-screen x to them.
            tabs.add(new Tab(p, active, x, w, ruleX, armorX, renameX, deleteX));
            x += w + GAP;
        }

        // New is 20 pixels plus the width of its word, and contentW places it after the last tab's
        // gap.
        int newW = Ui.width("New") + 8 + ICON;
        int contentW = x + newW;
        return new Layout(tabs, x, newW, areaX, areaW, resetX, resetW, contentW);
    }

    private int maxScroll(Layout l) {
        // How far the strip can move. For example, contentW 500 in a 302-wide window allows 198; a
        // strip that fits gives 0, so it cannot scroll.
        return Math.max(0, l.contentW() - l.areaW());
    }

    /**
     * Scrolls so the active tab is in view, with a little margin past its edges.
     */
    public void ensureActiveTabVisible() {
        // layout() uses profileManager, so a bar without one returns here.
        if (profileManager == null) return;
        Layout l = layout();
        // Example with a 302-wide window and a 16-pixel edge: an active tab at x 400 with width
        // 100, seen from offset 0, lies past the right side, so the offset becomes 400 + 100 + 16
        // - 302 = 214.
        int edge = GAP * 4;
        for (Tab t : l.tabs()) {
            if (!t.active()) continue;
            // The first tab, at x 0, gets no left margin, so a bar scrolled to 0 already counts as
            // showing it; any other tab moves the offset to 16 pixels before the tab.
            if (t.x() - (t.x() > 0 ? edge : 0) < scrollOffset) {
                scrollOffset = Math.max(0, t.x() - edge);
            } else if (t.x() + t.w() + edge > scrollOffset + l.areaW()) {
                scrollOffset = t.x() + t.w() + edge - l.areaW();
            }
        }
        // Either branch can overshoot the strip's end, so the result is clamped into 0 to
        // maxScroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(l)));
    }

    // ---- Drawing ----------------------------------------------------------

    @Override
    public void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        Layout l = layout();

        // While a modal is up it owns the screen: the tabs behind it don't answer the pointer.
        boolean modalActive = hasActiveModal() || (modalOpenSupplier != null && modalOpenSupplier.getAsBoolean());
        // Tooltips are chosen only from hits against mx and my, so they are suppressed along with
        // hover while a dialog is up.
        int mx = modalActive ? -1 : mouseX;
        int my = modalActive ? -1 : mouseY;

        // Clamped again each frame, because profiles may have been removed or renamed since the
        // last scroll, which can shrink maxScroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(l)));

        int y = m_252907_();
        int h = m_93694_();
        // Top of the text row, centring an 8-pixel line in the bar's height; a height of 20 gives
        // y + 6.
        int ty = y + (h - 8) / 2;
        // Tooltips are only recorded while the tabs are drawn; they are painted after everything
        // else.
        Profile ruleTip = null;
        Profile armorTip = null;
        Profile deleteTip = null;
        boolean renameTip = false;

        // The rectangle spans the tab window plus one pixel above and below. It is paired with
        // gfx.m_280618_() after New, and the chevrons and reset button are drawn after that pair
        // ends.
        gfx.m_280588_(l.areaX(), y - 1, l.areaX() + l.areaW(), y + h + 1);
        for (Tab t : l.tabs()) {
            int x = l.areaX() + t.x() - scrollOffset;
            // Tabs wholly outside the window are skipped; a tab that crosses an edge is still
            // drawn.
            if (x + t.w() < l.areaX() || x > l.areaX() + l.areaW()) continue;

            Profile p = t.profile();
            // A tab crossing the right edge reaches into the reset gutter, so hover also requires
            // the pointer to be inside the window.
            boolean hov = Ui.hit(mx, my, x, y, t.w(), h)
                    && mx < l.areaX() + l.areaW();
            // Motion.hover is keyed by profile id, giving each tab its own hover value for
            // blending fill and text colours.
            float ht = Motion.hover("tab#" + p.getId(), hov);

            if (t.active()) {
                Ui.glass(gfx, x, y, t.w(), h, 5.0f, 0xFF3A6FE0, 0xFF5C8DF0);
            } else {
                Ui.glass(gfx, x, y, t.w(), h, 5.0f,
                        Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, ht), 0x14FFFFFF);
            }

            // Icon, in its own little slot.
            ItemStack icon = getItemStackForProfile(p);
            // These calls bracket the item draw, so its offset and 0.75 scale apply only to the
            // icon.
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(x + 6, y + (h - ICON) / 2f, 0);
            gfx.m_280168_().m_85841_(0.75f, 0.75f, 1f);
            gfx.m_280480_(icon, 0, 0);
            gfx.m_280168_().m_85849_();

            int lx = x + 6 + ICON + 5;
            if (t.active()) {
                Ui.textBold(gfx, p.getDisplayName(), lx, ty, -1);
                // Faded while the profile does not switch in by itself.
                if (t.ruleX() >= 0) {
                    // The rule glyph is drawn at 0.55 alpha unless the profile is an auto profile.
                    // The armor glyph below dims the same way when no armor set is stored.
                    int rc = p.isAutoProfile() ? -1 : Ui.alpha(-1, 0.55f);
                    action(gfx, "tab#rule", Ui.Icon.BOLT, x + t.ruleX(), y, h, mx, my, rc);
                    if (Ui.hit(mx, my, x + t.ruleX(), y + 2, ACTION, h - 4)) ruleTip = p;
                }
                action(gfx, "tab#armor", Ui.Icon.ARMOR, x + t.armorX(), y, h, mx, my,
                        p.getArmorSet() != null ? -1 : Ui.alpha(-1, 0.55f));
                if (Ui.hit(mx, my, x + t.armorX(), y + 2, ACTION, h - 4)) armorTip = p;
                action(gfx, "tab#rename", Ui.Icon.PENCIL, x + t.renameX(), y, h, mx, my, -1);
                if (Ui.hit(mx, my, x + t.renameX(), y + 2, ACTION, h - 4)) renameTip = true;
                if (t.deleteX() >= 0) {
                    // The delete glyph takes its armed colour for the three seconds after the
                    // first click.
                    int color = deleteArmed(p) ? 0xFFFFB4B4 : -1;
                    action(gfx, "tab#delete", Ui.Icon.CLOSE, x + t.deleteX(), y, h, mx, my, color);
                    if (Ui.hit(mx, my, x + t.deleteX(), y + 2, ACTION, h - 4)) deleteTip = p;
                }
            } else {
                Ui.text(gfx, p.getDisplayName(), lx, ty, Ui.lerp(0xFFA9B1C2, 0xFFE8ECF4, ht));
                // A mark, so a glance at the bar shows which profiles run themselves.
                if (p.isAutoProfile()) {
                    // The mark sits 3 pixels after the regular-weight label, within the 9 pixels
                    // the layout added for auto profiles.
                    int boltX = lx + Ui.width(p.getDisplayName()) + 3;
                    Ui.icon(gfx, Ui.Icon.BOLT, boltX, y + (h - 7) / 2f, 7, 0xFF9DBCFF);
                }
                // An inactive tab carries only its delete, and only on hover or while armed.
                if (!"default".equals(p.getId()) && (hov || deleteArmed(p))) {
                    // Drawn on its own panel at the tab's right end; the layout reserved no width
                    // for it.
                    int dx = inactiveDeleteX(x, t);
                    Ui.glass(gfx, dx - 1, y + 2, ACTION + 2, h - 4, 3.0f, 0xFF181B25, 0x14FFFFFF);
                    int color = deleteArmed(p) ? 0xFFFFB4B4 : 0xFFA9B1C2;
                    // The Motion key includes the profile id because several inactive tabs can
                    // show a delete at once, unlike the single set of actions on the active tab.
                    action(gfx, "tab#delete#" + p.getId(), Ui.Icon.CLOSE, dx, y, h, mx, my, color);
                    if (Ui.hit(mx, my, dx, y + 2, ACTION, h - 4)) deleteTip = p;
                }
            }
        }

        // "New".
        int nx = l.areaX() + l.newX() - scrollOffset;
        // New sits after the last tab and scrolls with the tabs; it is skipped once its left edge
        // reaches the window's right side.
        if (nx < l.areaX() + l.areaW()) {
            boolean hov = Ui.hit(mx, my, nx, y, l.newW(), h);
            float ht = Motion.hover("tab#new", hov);
            Ui.roundRect(gfx, nx, y, l.newW(), h, 5.0f, Ui.alpha(0x16FFFFFF, ht));
            Ui.slot(gfx, nx, y, l.newW(), h, 5.0f);
            int c = Ui.lerp(0xFFA9B1C2, 0xFFE8ECF4, ht);
            Ui.icon(gfx, Ui.Icon.PLUS, nx + 5, y + (h - 7) / 2f, 7, c);
            Ui.text(gfx, "New", nx + 15, ty, c);
        }
        gfx.m_280618_();
        // Something sits beyond the edge—say so, or the bar reads as if it ended there. The chevron
        // points the way the bar scrolls.
        if (scrollOffset > 0) edgeChevron(gfx, l.areaX(), y, h, false);
        if (scrollOffset < maxScroll(l)) edgeChevron(gfx, l.areaX() + l.areaW() - 12, y, h, true);

        // The reset button lies outside the scroll window, so it never moves with scrollOffset.
        boolean armed = Util.m_137550_() < resetArmedUntil;
        boolean resetHov = Ui.hit(mx, my, l.resetX(), y, l.resetW(), h);
        if (armed) {
            Ui.glass(gfx, l.resetX(), y, l.resetW(), h, 5.0f, 0x4DFF6B6B, 0x4DFF7878);
            Ui.textCentered(gfx, resetLabel(true), l.resetX() + l.resetW() / 2f, ty, -1, false);
        } else {
            Ui.button(gfx, "tab#reset", l.resetX(), y, l.resetW(), h, resetLabel(false), Ui.Kind.DANGER, mx, my);
        }

        // Drawn last, so they sit above the buttons instead of under them.
        if (ruleTip != null) {
            // Only the first condition of the rule is described; an auto profile with no
            // conditions gets the not-set text.
            String state = ruleTip.isAutoProfile() && !ruleTip.getAutoRule().getConditions().isEmpty()
                    ? "Switches in when: " + ruleTip.getAutoRule().getConditions().get(0).describe()
                    : "Not set: switch to this profile yourself, or give it a rule";
            Ui.tooltip(gfx, List.of("Omni Switch", state), mouseX, mouseY);
        }
        if (deleteTip != null) {
            // The delete and rename tooltips exclude each other, while the rule and armor tooltips
            // are tested separately; the action hit boxes sit side by side, so only one is hit at
            // a time.
            Ui.tooltip(gfx, deleteArmed(deleteTip)
                            ? List.of("Click again to delete", "“" + deleteTip.getDisplayName() + "” is removed for good")
                            : List.of("Delete profile", "Asks once more before deleting"),
                    mouseX, mouseY);
        } else if (renameTip) {
            Ui.tooltip(gfx, List.of("Rename"), mouseX, mouseY);
        }
        if (armorTip != null) {
            Ui.tooltip(gfx, List.of("Armor set",
                            armorTip.getArmorSet() != null
                                    ? "Puts this profile's armor on when it switches in"
                                    : "Not set: give this profile armor to put on when it switches in"),
                    mouseX, mouseY);
        }
        // Only while it would do something: once armed, the label has reported the state already.
        if (resetHov && !armed) {
            Ui.tooltip(gfx, List.of(
                            "Reset profile",
                            "Every control back on its default key, in this profile",
                            "Minecraft's Controls and other profiles are left alone"),
                    mouseX, mouseY);
        }
    }

    /** A small action glyph in a tab, with a faint fill on hover. */
    private static void action(GuiGraphics gfx, String id, Ui.Icon icon, int x, int y, int h, int mx, int my, int color) {
        // The hit box is ACTION wide and inset 2 pixels from the tab's top and bottom, the same
        // box the caller uses for its tooltip tests.
        boolean hov = Ui.hit(mx, my, x, y + 2, ACTION, h - 4);
        // The hover value fades per id, and the fill is drawn only while that value is above zero.
        float t = Motion.hover(id, hov);
        if (t > 0f) {
            Ui.roundRect(gfx, x, y + 2, ACTION, h - 4, 3.0f, Ui.alpha(0x33FFFFFF, t));
        }
        Ui.icon(gfx, icon, x + 2.5f, y + (h - 7) / 2f, 7, color);
    }

    private static void edgeChevron(GuiGraphics gfx, int x, int y, int h, boolean right) {
        // A 12-pixel panel at the window's edge; the right one is placed 12 pixels in from the
        // window's end, over the end of the last visible tab.
        Ui.glass(gfx, x, y + 1, 12, h - 2, 3.0f, 0xFF181B25, 0x14FFFFFF);
        // One glyph serves both sides: turned by 180 it points left.
        Ui.icon(gfx, Ui.Icon.CHEVRON_RIGHT, x + 2.5f, y + (h - 7) / 2f, 7, 0xFFA9B1C2, right ? 0f : 180f);
    }

    // ---- Data + behaviour -------------------------------------------------

    private ItemStack getItemStackForProfile(Profile p) {
        // The stored id may be missing or malformed. A failure building the ResourceLocation, or a
        // null lookup, falls through to the fallback item.
        String iconId = p.getIconItem();
        try {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(iconId));
            // Items.f_41852_ counts as no item, so it also gets the fallback Items.f_42522_.
            if (item != null && item != Items.f_41852_) {
                return new ItemStack(item);
            }
        } catch (Exception ignored) {
        }
        return new ItemStack(Items.f_42522_);
    }

    public RenameProfileModal getRenameModal() { return renameModal; }
    public RuleEditorModal getTriggerModal() { return triggerModal; }
    public ProfileIconPickerModal getIconPickerModal() { return iconPickerModal; }

    /**
     * True while any of the five dialog fields is set; render also consults modalOpenSupplier for
     * dialogs this bar does not own.
     */
    public boolean hasActiveModal() {
        return renameModal != null || triggerModal != null || iconPickerModal != null
                || newProfileModal != null || armorModal != null;
    }

    public NewProfileModal getNewProfileModal() { return newProfileModal; }

    public ArmorSetModal getArmorModal() { return armorModal; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Dialogs take the click in this order. The armor, new-profile and icon dialogs decide
        // whether it is consumed, while an open rule editor always consumes it.
        if (armorModal != null) return armorModal.mouseClicked(mouseX, mouseY, button);
        if (newProfileModal != null) return newProfileModal.mouseClicked(mouseX, mouseY, button);
        if (iconPickerModal != null) return iconPickerModal.mouseClicked(mouseX, mouseY, button);
        if (triggerModal != null) { triggerModal.mouseClicked(mouseX, mouseY, button); return true; }
        // A click while the rename dialog is open closes it without applying the name, wherever
        // the click lands.
        if (renameModal != null) { renameModal = null; return true; }

        // Whatever else this click lands on, it stands the pending delete down. The id that was armed
        // is remembered for this click, so a click on the armed tab itself still reads as confirmation.
        armedAtClick = deleteArmed(deleteArmedId) ? deleteArmedId : null;
        // Cleared before the bounds test, so even a click outside the bar disarms a pending
        // delete.
        deleteArmedId = null;

        if (!m_5953_(mouseX, mouseY)) return false;
        Layout l = layout();

        // "Reset profile" is not per-tab and is not clipped by the scroll area. Armed on the first
        // click for 3 s.
        if (Ui.hit(mouseX, mouseY, l.resetX(), m_252907_(), l.resetW(), m_93694_())) {
            // A second click within 3000 ms zeroes the deadline, resets the active profile and
            // reports it through onProfileSelected. A click after the deadline arms the button
            // again.
            if (Util.m_137550_() < resetArmedUntil) {
                resetArmedUntil = 0;
                profileManager.resetActiveProfileToDefaults();
                onProfileSelected.accept(profileManager.getActiveProfile());
            } else {
                resetArmedUntil = Util.m_137550_() + 3000L;
            }
            return true;
        }

        // Past the reset check, clicks outside the tab window, including the gutter before the
        // reset button, are left unhandled.
        if (mouseX < l.areaX() || mouseX >= l.areaX() + l.areaW()) return false;

        for (Tab t : l.tabs()) {
            int x = l.areaX() + t.x() - scrollOffset;
            // Only the x range is tested; the earlier bounds check already placed the pointer
            // within the bar's height.
            if (mouseX < x || mouseX >= x + t.w()) continue;

            Profile profile = t.profile();
            // A right click on any tab, active or not, opens the icon picker and never selects the
            // tab.
            if (button == 1) {
                openIconPicker(profile);
                return true;
            }
            if (t.active()) {
                // The first 20 pixels of the active tab (padding, the icon and 2 more) open the
                // icon picker.
                if (mouseX < x + 6 + ICON + 2) { openIconPicker(profile); return true; }
                if (t.ruleX() >= 0 && mouseX >= x + t.ruleX() && mouseX < x + t.ruleX() + ACTION) {
                    openTriggerEditor(profile); return true;
                }
                if (mouseX >= x + t.armorX() && mouseX < x + t.armorX() + ACTION) {
                    // The armor dialog's close callback nulls its own field, as the other dialogs'
                    // callbacks do.
                    armorModal = new ArmorSetModal(profile, () -> armorModal = null);
                    return true;
                }
                if (mouseX >= x + t.renameX() && mouseX < x + t.renameX() + ACTION) {
                    renameProfile(profile); return true;
                }
                if (t.deleteX() >= 0 && mouseX >= x + t.deleteX() && mouseX < x + t.deleteX() + ACTION) {
                    deleteClicked(profile);
                    return true;
                }
            } else if (!"default".equals(profile.getId())
                    && button == 0
                    && mouseX >= inactiveDeleteX(x, t) && mouseX < inactiveDeleteX(x, t) + ACTION) {
                // Only a left click on the delete slot of a non-default inactive tab reaches the
                // two-click delete; any other click on the tab falls through to selection.
                deleteClicked(profile);
                return true;
            }
            // Clicking the active tab outside its actions selects it again, which still calls
            // onProfileSelected.
            onProfileSelected.accept(profile);
            return true;
        }

        int nx = l.areaX() + l.newX() - scrollOffset;
        if (mouseX >= nx && mouseX < nx + l.newW()) {
            // Each callback clears the dialog field before acting, so the dialog is already closed
            // when creation runs.
            newProfileModal = new NewProfileModal(
                    () -> { newProfileModal = null; createNewProfile(); },
                    (main, kept) -> { newProfileModal = null; createModProfile(main, kept); },
                    () -> newProfileModal = null);
            return true;
        }
        return false;
    }

    private void openIconPicker(Profile profile) {
        // The picker is given both the profile and the manager; the callback here only closes it.
        iconPickerModal = new ProfileIconPickerModal(profile, profileManager,
                () -> iconPickerModal = null);
    }

    private void renameProfile(Profile profile) {
        renameModal = new RenameProfileModal(
                profile.getDisplayName(),
                newName -> {
                    profileManager.renameProfile(profile.getId(), newName);
                    // onProfileSelected is re-sent only when the renamed profile is the active
                    // one, so listeners get the new name. The change is then saved and the dialog
                    // closed.
                    if (profileManager.getActiveProfile().getId().equals(profile.getId())) {
                        onProfileSelected.accept(profile);
                    }
                    ConfigSerializer.save(profileManager);
                    renameModal = null;
                },
                () -> renameModal = null);
    }

    /** The first leg of a two-click delete: armed for three seconds. */
    private boolean deleteArmed(Profile p) {
        return deleteArmed(p.getId());
    }

    private boolean deleteArmed(String id) {
        // A null id never counts as armed. Past the deadline the stored id is ignored, though only
        // the next click clears it.
        return id != null && id.equals(deleteArmedId)
                && Util.m_137550_() < deleteArmedUntil;
    }

    /** The delete slot of an inactive tab, flush to its right edge. */
    private static int inactiveDeleteX(int tabX, Tab t) {
        // Example: a tab drawn at 100 with width 80 has its delete slot from 165 to 177, 3 pixels
        // in from its right edge.
        return tabX + t.w() - ACTION - 3;
    }

    /** The second leg: confirmed only on the tab that was armed, while it is still armed. */
    private void deleteClicked(Profile profile) {
        // armedAtClick was captured before mouseClicked cleared deleteArmedId, so a match means
        // this same profile was armed and unexpired. A delete click on any other profile arms that
        // profile for 3000 ms instead.
        if (profile.getId().equals(armedAtClick)) {
            deleteArmedId = null;
            deleteProfile(profile);
        } else {
            deleteArmedId = profile.getId();
            deleteArmedUntil = Util.m_137550_() + 3000L;
        }
    }

    private void deleteProfile(Profile profile) {
        try {
            // A removed profile must not stay selected.
            if (profileManager.getActiveProfile().getId().equals(profile.getId())) {
                // The switch to default is made and reported before removal, so the removed
                // profile is never the active one.
                profileManager.switchTo("default");
                onProfileSelected.accept(profileManager.getActiveProfile());
            }
            // If any step throws, the error is logged and the save below is skipped.
            profileManager.removeProfile(profile.getId());
            ConfigSerializer.save(profileManager);
        } catch (Exception e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not delete profile", e);
        }
    }

    private void createNewProfile() {
        // The id is profile_ plus the first 8 hex digits of a random UUID with its dashes removed.
        String newId = "profile_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // The name counts existing profiles: with 3 profiles the new one is Profile 4.
        String newName = "Profile " + (profileManager.getProfileCount() + 1);
        Profile created;
        try {
            // The new profile starts as a copy of the active one. If duplication throws anything,
            // an empty profile is created instead; if that throws IllegalArgumentException, the id
            // is retried with the current milliseconds appended.
            created = profileManager.duplicateProfile(profileManager.getActiveProfile().getId(), newId, newName);
        } catch (Exception ex) {
            try {
                created = profileManager.createProfile(newId, newName);
            } catch (IllegalArgumentException ignored) {
                created = profileManager.createProfile(newId + "_" + System.currentTimeMillis(), newName);
            }
        }
        // Saved after the callback, then scrolled last, so the layout uses whatever profile the
        // callback left active.
        onProfileSelected.accept(created);
        ConfigSerializer.save(profileManager);
        ensureActiveTabVisible();
    }

    private void createModProfile(String main, List<String> kept) {
        // Only the plan's main name is used here; the item namespace of main chooses the icon.
        ModProfiles.Plan plan = ModProfiles.plan(main, kept);
        String namespace = ModProfiles.itemNamespaceOf(main);
        // The new tab carries the held item when it belongs to the mod the profile is built around,
        // otherwise the first item of that mod.
        String held = NewProfileModal.heldItemNamespace();
        String icon = null;
        if (namespace != null) {
            Minecraft mc = Minecraft.m_91087_();
            // The id of the item read from mc.f_91074_ is used only when a player exists and its
            // namespace matches. With no namespace the icon stays null and is passed on as null.
            icon = namespace.equals(held) && mc.f_91074_ != null
                    ? BuiltInRegistries.f_257033_.m_7981_(mc.f_91074_.m_21205_().m_41720_()).toString()
                    : ModProfiles.firstItemOf(namespace);
        }
        // The built profile is reported through onProfileSelected and then scrolled into view.
        Profile created = ModProfiles.build(
                profileManager, main, kept, plan.mainName(), namespace, icon);
        onProfileSelected.accept(created);
        ensureActiveTabVisible();
    }

    private void openTriggerEditor(Profile profile) {
        // On confirm, the rule is set on the profile, the whole manager is saved and the editor
        // closes; cancel only closes it.
        triggerModal = new RuleEditorModal(profile, profileManager, rule -> {
            profile.setAutoRule(rule);
            ConfigSerializer.save(profileManager);
            triggerModal = null;
        }, () -> triggerModal = null);
    }

    @Override
    protected void m_168797_(NarrationElementOutput narration) {
        this.m_168802_(narration);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Keys go to the first open dialog in the same order as clicks; unlike clicks, an open
        // rename dialog receives keys here.
        if (armorModal != null) return armorModal.keyPressed(keyCode, scanCode, modifiers);
        if (newProfileModal != null) return newProfileModal.keyPressed(keyCode, scanCode, modifiers);
        if (iconPickerModal != null) return iconPickerModal.keyPressed(keyCode, scanCode, modifiers);
        if (triggerModal != null) return triggerModal.keyPressed(keyCode, scanCode, modifiers);
        if (renameModal != null) return renameModal.keyPressed(keyCode, scanCode, modifiers);
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel goes to the new-profile, icon and rule dialogs; with only the armor or rename
        // dialog open, it falls through to scrolling the bar.
        if (newProfileModal != null) {
            return newProfileModal.mouseScrolled(mouseX, mouseY, delta);
        }
        if (iconPickerModal != null) {
            return iconPickerModal.mouseScrolled(mouseX, mouseY, delta);
        }
        if (triggerModal != null) {
            return triggerModal.mouseScrolled(mouseX, mouseY, delta);
        }
        // Otherwise the wheel scrolls an overflowing bar.
        Layout l = layout();
        if (m_5953_(mouseX, mouseY) && mouseX < l.areaX() + l.areaW() && maxScroll(l) > 0) {
            // Each wheel unit moves 35 pixels, with positive delta moving toward the start. From
            // offset 100, delta 1 gives 65 and delta -1 gives 135, clamped to maxScroll; the cast
            // drops any fraction.
            scrollOffset = (int) Math.max(0, Math.min(maxScroll(l), scrollOffset - delta * 35));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Typed characters reach only the icon, rule and rename dialogs; with the armor or
        // new-profile dialog open, they go to the default handling.
        if (iconPickerModal != null) return iconPickerModal.charTyped(codePoint, modifiers);
        if (triggerModal != null) return triggerModal.charTyped(codePoint, modifiers);
        if (renameModal != null) return renameModal.charTyped(codePoint, modifiers);
        return super.m_5534_(codePoint, modifiers);
    }
}
