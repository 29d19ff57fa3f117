/*
 * Draws a two-page modal over the screen and turns clicks and keys into one of three callbacks.
 * The first page offers a copy of the current profile or a second page listing ModProfiles groups.
 * On that page one group is picked as main and others are ticked into kept, and every change
 * rebuilds plan, which feeds the preview text. Each render clears and refills hits with rectangles
 * and actions, and mouseClicked tests against that list, so clicks always act on the last frame
 * drawn. The window bounds in mx0, my0, mw and mh likewise belong to whichever page rendered last.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.binding.ModControls;
import dev.keyflow.binding.VanillaKeybindClaimer;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.profile.ModProfiles;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import org.lwjgl.glfw.GLFW;

/** New-profile wizard: copy this profile, or make a profile for a mod's items. */
public final class NewProfileModal {

    private static final int PAD = 12;
    private static final int ROW = 16;

    private final Runnable onCopy;
    private final BiConsumer<String, List<String>> onCreate;
    private final Runnable onCancel;

    /**
     * False shows the choice page, true the group list; Back and Esc set it false again without
     * clearing kept.
     */
    private boolean modPage;
    private List<ModProfiles.Group> groups = List.of();
    private String main;
    /**
     * Insertion order is kept, so the list copies handed to plan and onCreate follow the order ids
     * were ticked; main is removed from it every time main is set.
     */
    private final Set<String> kept = new LinkedHashSet<>();
    /**
     * Null exactly when main is null, in which case previewLines shows only a prompt.
     */
    private ModProfiles.Plan plan;
    private int scroll;

    /**
     * A clickable rectangle recorded during render together with the action a click on it runs.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {}

    private final List<Hit> hits = new ArrayList<>();
    /**
     * Bounds of the window drawn last; mouseClicked treats any click outside them as cancel.
     */
    private int mx0, my0, mw, mh;
    /**
     * Visible band of the scrolling list, used to cull rows, limit hover and decide which rows get
     * hit areas.
     */
    private int listY, listH;

    public NewProfileModal(Runnable onCopy, BiConsumer<String, List<String>> onCreate, Runnable onCancel) {
        this.onCopy = onCopy;
        this.onCreate = onCreate;
        this.onCancel = onCancel;
    }

    /**
     * Preselects as main the group whose id equals heldItemNamespace(); if none matches, main
     * stays null and Create is disabled. Groups with movement() set are added to kept, then main
     * is taken out so it is never both main and kept. kept is not cleared here, so ticks from an
     * earlier visit survive a Back and reopen.
     */
    private void openModPage() {
        modPage = true;
        groups = ModProfiles.groups();
        String held = heldItemNamespace();
        main = null;
        for (ModProfiles.Group g : groups) {
            if (g.id().equals(held)) main = g.id();
            if (g.movement()) kept.add(g.id());
        }
        if (main != null) kept.remove(main);
        refreshPlan();
    }

    private void refreshPlan() {
        // The plan gets its own copy of kept, so later toggles only reach it through another
        // refreshPlan call.
        plan = main != null ? ModProfiles.plan(main, List.copyOf(kept)) : null;
    }

    /** The mod a profile would be for: the item in your main hand, if there is one. */
    public static String heldItemNamespace() {
        // Returns null when the player field is null or the stack test on it passes; otherwise
        // returns the value read from the item's registry key, which openModPage compares with
        // group ids.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_21205_().m_41619_()) return null;
        return BuiltInRegistries.f_257033_
                .m_7981_(mc.f_91074_.m_21205_().m_41720_()).m_135827_();
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // Cleared every frame so only the current page's targets are clickable; the order they are
        // added matters because mouseClicked scans from the end.
        hits.clear();
        Ui.scrim(g, sw, sh);
        if (!modPage) renderChoice(g, sw, sh, mouseX, mouseY);
        else renderModPage(g, sw, sh, mouseX, mouseY);
    }

    private void renderChoice(GuiGraphics g, int sw, int sh, int mouseX, int mouseY) {
        // Width is capped at 300 and keeps 8 px each side on narrow screens, e.g. sw = 250 gives
        // mw = 234 and mx0 = 8.
        mw = Math.min(300, sw - 16);
        mh = 116;
        mx0 = (sw - mw) / 2;
        my0 = (sh - mh) / 2;
        Ui.beginOpen(g, "newprofile", sw / 2f, sh / 2f);
        Ui.window(g, mx0, my0, mw, mh);
        Ui.textBold(g, "New profile", mx0 + PAD, my0 + PAD, Theme.TEXT);

        // Cards start 18 below the title and are 36 high; choice returns a card's bottom edge and
        // the second card sits 4 below it: 12 + 18 + 36 + 4 + 36 = 106 of the 116 height.
        float y = my0 + PAD + 18;
        y = choice(g, "np#copy", Ui.Icon.PLUS, "Copy of this profile",
                "Starts as the profile you are on", y, mouseX, mouseY, onCopy);
        choice(g, "np#mod", Ui.Icon.BOLT, "For a mod's items",
                "On while you hold its items; other mods off", y + 4, mouseX, mouseY, this::openModPage);
        Ui.endOpen(g);
    }

    private float choice(GuiGraphics g, String id, Ui.Icon icon, String title, String sub,
                         float y, int mouseX, int mouseY, Runnable action) {
        float x = mx0 + PAD;
        float w = mw - PAD * 2;
        float h = 36;
        boolean hov = Ui.hit(mouseX, mouseY, x, y, w, h);
        // The hover flag drives an animated value t keyed by id, which blends the card fill
        // between two tints.
        float t = Motion.hover(id, hov);
        Ui.glass(g, x, y, w, h, 5, Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t), 0x14FFFFFF);
        Ui.glass(g, x + 8, y + 10, 16, 16, 5, 0x1F4F8BFF, 0x594F8BFF);
        Ui.icon(g, icon, x + 12, y + 14, 8, Theme.TEXT_ACCENT_STRONG);
        Ui.textFit(g, title, x + 32, y + 8, (int) w - 40, -1, true);
        Ui.textFit(g, sub, x + 32, y + 20, (int) w - 40, Theme.TEXT_SECONDARY, false);
        hits.add(new Hit(x, y, w, h, action));
        return y + h;
    }

    private void renderModPage(GuiGraphics g, int sw, int sh, int mouseX, int mouseY) {
        mw = Math.min(380, sw - 16);
        mh = Math.min(300, sh - 16);
        mx0 = (sw - mw) / 2;
        my0 = (sh - mh) / 2;
        Ui.beginOpen(g, "newprofile#mod", sw / 2f, sh / 2f);
        Ui.window(g, mx0, my0, mw, mh);
        int x = mx0 + PAD;
        int w = mw - PAD * 2;

        Ui.textBold(g, "Profile for a mod's items", x, my0 + PAD, Theme.TEXT);
        Ui.textFit(g, "Pick the mod it is for, and tick the other mods to keep.",
                x, my0 + PAD + 12, w, Theme.TEXT_SECONDARY, false);

        // Column heads: the mod the profile is for, and the other mods to keep.
        int headY = my0 + PAD + 28;
        Ui.text(g, "Mod", x + 4, headY, Theme.TEXT_MUTED);
        Ui.text(g, "For", x + w - 64, headY, Theme.TEXT_MUTED);
        Ui.text(g, "Keep", x + w - 30, headY, Theme.TEXT_MUTED);
        listY = headY + 11;

        // Height depends on how many lines the preview wraps to, so work it out before
        // laying the list out.
        List<String> preview = previewLines(w);
        // Footer height is a 10 gap, 10 per preview line, 8 spacing, the 18-high buttons and 12
        // padding; three preview lines give 78.
        int footerH = 10 + preview.size() * 10 + 8 + 18 + 12;
        // The list height never falls below 32, whatever the window and footer sizes.
        listH = Math.max(32, my0 + mh - footerH - listY);
        int total = groups.size() * ROW;
        // mouseScrolled does not bound scroll, so it is clamped here to 0..total - listH; 20
        // groups (320 px) in a 150 px list allow at most 170.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, total - listH)));
        if (groups.isEmpty()) {
            Ui.textCentered(g, "No mod has controls of its own", x + w / 2f, listY + listH / 2f - 4, Theme.TEXT_SECONDARY, false);
        }
        g.m_280588_(x, listY, x + w, listY + listH);
        float ry = listY - scroll;
        for (ModProfiles.Group grp : groups) {
            // Rows that do not overlap the visible band are skipped but still advance ry, so later
            // rows keep their offset.
            if (ry + ROW >= listY && ry <= listY + listH) row(g, grp, x, ry, w, mouseX, mouseY);
            ry += ROW;
        }
        g.m_280618_();

        float py = listY + listH + 8;
        Ui.divider(g, x, py - 4, w);
        for (String line : preview) {
            // Takeover bullets get their own colour; the summary lines share the subtitle colour.
            Ui.textFit(g, line, x, py, w, line.startsWith("•") ? Theme.WARNING_TEXT : Theme.TEXT_SECONDARY, false);
            py += 10;
        }

        float by = my0 + mh - PAD - 18;
        float cw = Ui.widthBold("Create") + 28;
        float cx = mx0 + mw - PAD - cw;
        // Without a main group, Create is drawn as a plain disabled box and registers no hit, so
        // clicking it does nothing.
        if (main != null) {
            Ui.button(g, "np#create", cx, by, cw, 18, "Create", Ui.Kind.PRIMARY, mouseX, mouseY);
            hits.add(new Hit(cx, by, cw, 18, () -> onCreate.accept(main, List.copyOf(kept))));
        } else {
            Ui.glass(g, cx, by, cw, 18, 5, 0x0AFFFFFF, 0x14FFFFFF);
            Ui.textCentered(g, "Create", cx + cw / 2f, by + 5, Theme.TEXT_MUTED, true);
        }
        float bw = Ui.width("Back") + 24;
        Ui.button(g, "np#back", cx - 6 - bw, by, bw, 18, "Back", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(cx - 6 - bw, by, bw, 18, () -> modPage = false));
        Ui.text(g, "Esc to cancel", x, by + 5, Theme.TEXT_MUTED);
        Ui.endOpen(g);
    }

    private void row(GuiGraphics g, ModProfiles.Group grp, float x, float y, float w, int mouseX, int mouseY) {
        boolean isMain = grp.id().equals(main);
        // Hover also requires the mouse inside the list band, so a row scrolled partly out of view
        // does not light up from its hidden part.
        boolean hov = Ui.hit(mouseX, mouseY, x, y, w, ROW - 1) && mouseY >= listY && mouseY < listY + listH;
        if (isMain) Ui.roundRect(g, x, y, w, ROW - 1, 3, 0x4D4F8BFF);
        else if (hov) Ui.roundRect(g, x, y, w, ROW - 1, 3, 0x16FFFFFF);

        String count = grp.controls().size() + (grp.controls().size() == 1 ? " control" : " controls");
        Ui.textFit(g, grp.name(), x + 4, y + 4, (int) (w - 150),
                isMain ? -1 : Theme.TEXT, false);
        Ui.text(g, count, x + w - 140, y + 4, Theme.TEXT_MUTED);

        float rx = x + w - 60;
        Ui.roundRect(g, rx, y + 3, 9, 9, 4.5f, isMain ? 0xFF4F8BFF : 0x0AFFFFFF);
        Ui.roundRing(g, rx, y + 3, 9, 9, 4.5f, isMain ? 0xFF5C8DF0 : 0x26FFFFFF);

        // Only rows lying fully inside the band, with 1 px slack, get hit areas, so partly
        // scrolled rows cannot be clicked.
        boolean inList = y >= listY - 1 && y + ROW <= listY + listH + 1;
        // The pick area stops 40 px short of the right edge, leaving the Keep toggle's 34 px area
        // without overlap.
        if (inList) hits.add(new Hit(x, y, w - 40, ROW - 1, () -> {
            main = grp.id();
            // A newly picked main leaves kept; the previous main is not put back into kept.
            kept.remove(main);
            refreshPlan();
        }));

        if (!isMain) {
            Ui.toggle(g, "np#keep#" + grp.id(), x + w - 30, y + 2, kept.contains(grp.id()), mouseX, mouseY);
            if (inList) hits.add(new Hit(x + w - 34, y, 34, ROW - 1, () -> {
                // remove returns false when the id was absent, in which case it is added, so each
                // click flips membership.
                if (!kept.remove(grp.id())) kept.add(grp.id());
                refreshPlan();
            }));
        }
    }

    /**
     * Returns a single prompt when there is no plan; otherwise the wrapped summary followed by at
     * most two takeover bullets and a line counting the rest.
     */
    private List<String> previewLines(int w) {
        List<String> out = new ArrayList<>();
        if (plan == null) {
            out.add("Pick the mod the profile is for.");
            return out;
        }
        out.addAll(Ui.wrap("Keeps " + plan.mainName() + "'s " + plan.mainControls().size()
                + " controls and " + plan.keptCount()
                + " from Minecraft, OmniKey and the mods you keep, on the keys you have them on. "
                + "Turns off " + plan.offControls().size() + " from other mods. "
                + (ModProfiles.itemNamespaceOf(plan.main()) != null
                        ? "Switches in while you hold an item from " + plan.mainName() + "."
                        : "No items come from it: give it an Omni Switch rule with the bolt on its tab."),
                w));
        int shown = 0;
        for (ModProfiles.Takeover t : plan.takeovers()) {
            // The third takeover emits the count line and stops: five takeovers give two bullets
            // and "and 3 more"; exactly two give no count line.
            if (shown++ == 2) {
                out.add("• and " + (plan.takeovers().size() - 2) + " more keys " + plan.mainName() + " takes");
                break;
            }
            out.add("• " + VanillaKeybindClaimer.getActionDisplayName(t.winner().m_90860_())
                    + " takes " + VanillaKeybindClaimer.formatGestureLabel(t.gesture())
                    + " from " + ModControls.displayName(ModControls.groupOf(t.paused()), t.paused())
                    + "'s " + VanillaKeybindClaimer.getActionDisplayName(t.paused().m_90860_()));
        }
        return out;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        if (!Ui.hit(mx, my, mx0, my0, mw, mh)) {
            onCancel.run();
            return true;
        }
        // Scans from the newest hit back, so targets added later in render win where rectangles
        // overlap.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (Ui.hit(mx, my, h.x(), h.y(), h.w(), h.h())) {
                h.action().run();
                return true;
            }
        }
        // Always returns true, so clicks inside the window never pass through to the screen
        // behind.
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // Each unit of delta moves 32 px, and positive delta lowers scroll; the value is only
        // bounded at the next render.
        if (modPage) scroll -= (int) (delta * ROW * 2);
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape first leaves the list page and only cancels from the choice page, matching the
        // "Esc to cancel" hint.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (modPage) modPage = false;
            else onCancel.run();
        } else if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && modPage && main != null) {
            onCreate.accept(main, List.copyOf(kept));
        }
        return true;
    }
}
