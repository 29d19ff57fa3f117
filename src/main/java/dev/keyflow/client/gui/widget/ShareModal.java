/*
 * Draws a modal with two tabs: one sends a chosen profile to other players, the other lists shares
 * waiting to be imported. render lays out the window each frame and stores positions in fields,
 * and mouseClicked, mouseScrolled and keyPressed test input against those positions, so render
 * must run before the handlers. Player and incoming rows record hit rectangles and actions while
 * drawn, and a click looks them up. While an ImportProfileModal child is open, it gets drawing and
 * input instead.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.client.share.ClientShare;
import dev.keyflow.config.ProfileShare;
import dev.keyflow.profile.Profile;
import dev.keyflow.server.ShareMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.lwjgl.glfw.GLFW;

/** Share window: two tabs, send a profile or see the ones received. */
public final class ShareModal {

    /**
     * Spacing for the window edge, the row height of buttons and list rows, and the title and tab
     * height; mouseClicked reuses them to rebuild the same rectangles.
     */
    private static final int PAD = 12;
    private static final int ROW_H = 18;
    private static final int TABS_H = 16;

    private final Consumer<Profile> onAdded;
    private final Runnable onClose;

    /**
     * 0 is the Send tab and 1 is Received. profileIndex may go outside the profile count; chosen()
     * wraps it. scroll counts rows and is only clamped in render.
     */
    private int tab;
    private int profileIndex;
    private int scroll;
    private ImportProfileModal child;
    /**
     * Time in milliseconds until which the left button reads "Copied"; note is the status text
     * beside it, or null to show none.
     */
    private long copiedUntil;
    private String note;

    private int x, y, w, h;
    private int listY, listH;
    private int btnY;
    private int leftX, leftW, doneX, doneW;
    private int prevX, nextX, arrowY;

    /**
     * Parallel lists: the rectangle at index i belongs to the action at index i. Both are emptied
     * and refilled on every render.
     */
    private final List<Runnable> rowActions = new ArrayList<>();
    private final List<int[]> rowHits = new ArrayList<>();

    public ShareModal(boolean received, Consumer<Profile> onAdded, Runnable onClose) {
        this.onAdded = onAdded;
        this.onClose = onClose;
        this.tab = received ? 1 : 0;
        List<Profile> all = profiles();
        Profile active = KeyFlowMod.getProfileManager().getActiveProfile();
        // indexOf gives -1 when the active profile is not in the list, so this falls back to the
        // first profile.
        this.profileIndex = Math.max(0, all.indexOf(active));
        ClientShare.requestPlayers();
    }

    private static List<Profile> profiles() {
        return new ArrayList<>(KeyFlowMod.getProfileManager().getAllProfiles());
    }

    /**
     * Wraps profileIndex into range with floorMod and saves it. With three profiles, -1 becomes 2
     * and 3 becomes 0, so the arrows cycle. With no profiles, it returns the active profile.
     */
    private Profile chosen() {
        List<Profile> all = profiles();
        if (all.isEmpty()) return KeyFlowMod.getProfileManager().getActiveProfile();
        profileIndex = Math.floorMod(profileIndex, all.size());
        return all.get(profileIndex);
    }

    public void render(GuiGraphics g, int mx, int my) {
        if (child != null) { child.render(g, mx, my); return; }
        ClientShare.requestPlayers();

        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // The window is 380 by 236 at most and shrinks with small screens. A 300-pixel-wide screen
        // gives w = 284 and x = 8.
        w = Math.min(380, sw - 16);
        h = Math.min(236, sh - 8);
        x = (sw - w) / 2;
        y = (sh - h) / 2;
        int textW = w - PAD * 2;
        rowActions.clear();
        rowHits.clear();

        Ui.scrim(g, sw, sh);
        Ui.beginOpen(g, "share", sw / 2f, sh / 2f);
        Ui.window(g, x, y, w, h);

        int ty = y + PAD;
        Ui.icon(g, Ui.Icon.UPLOAD, x + PAD, ty, 9.0F, Theme.TEXT_ACCENT);
        Ui.textBold(g, "Share profiles", x + PAD + 14, ty, Theme.TEXT);
        Ui.iconButton(g, "share#close", x + w - PAD - 16, ty - 4, 16.0F, Ui.Icon.CLOSE, mx, my);
        ty += TABS_H;

        int waiting = ClientShare.waitingCount();
        // The tab labels include the waiting count. mouseClicked builds the same array so that the
        // segment widths it tests match the ones drawn.
        String[] tabs = {"Send", waiting > 0 ? "Received (" + waiting + ")" : "Received"};
        Ui.segmented(g, "share#tabs", x + PAD, ty, TABS_H, tabs, tab, mx, my);
        ty += TABS_H + 8;

        // The bottom button row is placed first because both tab renderers end their list 8 pixels
        // above it.
        btnY = y + h - PAD - ROW_H;
        if (tab == 0) renderSend(g, ty, textW, mx, my);
        else          renderReceived(g, ty, textW, mx, my);

        boolean copied = System.currentTimeMillis() < copiedUntil;
        String left = tab == 0 ? (copied ? "Copied" : "Copy as code") : "Paste a code";
        // The extra 14 pixels make room for the check icon, which shows only while copied.
        leftW = Ui.width(left) + 20 + (copied ? 14 : 0);
        leftX = x + PAD;
        Ui.button(g, "share#left", leftX, btnY, leftW, ROW_H, left,
                copied ? Ui.Icon.CHECK : null, Ui.Kind.SECONDARY, mx, my);
        doneW = Ui.widthBold("Done") + 28;
        doneX = x + w - PAD - doneW;
        Ui.button(g, "share#done", doneX, btnY, doneW, ROW_H, "Done", Ui.Kind.PRIMARY, mx, my);
        // The note fills the gap between the left button and Done, less 8 pixels on each side.
        if (note != null)
            Ui.textFit(g, note, leftX + leftW + 8, btnY + 5, doneX - leftX - leftW - 16, Theme.TEXT_SECONDARY, false);

        Ui.endOpen(g);
    }

    private void renderSend(GuiGraphics g, int ty, int textW, int mx, int my) {
        Profile p = chosen();

        Ui.text(g, "Profile", x + PAD, ty + 3, Theme.TEXT_SECONDARY);
        // The previous arrow sits just right of the label and the name starts 18 pixels after it.
        // The name width is capped so the next arrow, placed after the name, stays inside the
        // content width.
        prevX = x + PAD + Ui.width("Profile") + 10;
        arrowY = ty;
        int nameX = prevX + 18;
        int nameW = Math.min(Ui.widthBold(p.getDisplayName()), textW - (nameX - x - PAD) - 22);
        Ui.textFit(g, p.getDisplayName(), nameX, ty + 3, nameW, -1, true);
        nextX = nameX + nameW + 6;
        Ui.iconButton(g, "share#next", nextX, ty, 14.0F, Ui.Icon.CHEVRON_RIGHT, mx, my);
        // The previous arrow is drawn by hand as a glass square with the chevron turned 180
        // degrees. Its click is tested in mouseClicked with prevX and arrowY.
        boolean prevHov = Ui.hit(mx, my, prevX, ty, 14.0F, 14.0F);
        Ui.glass(g, prevX, ty, 14.0F, 14.0F, 5.0F, prevHov ? 0x16FFFFFF : 0x0AFFFFFF, 0x14FFFFFF);
        Ui.icon(g, Ui.Icon.CHEVRON_RIGHT, prevX + 3.5f, ty + 3.5f, 7.0F, Theme.TEXT_SECONDARY, 180f);
        ty += 20;

        // The state decides what is shown under the selector.
        String why = switch (ClientShare.state()) {
            case NO_SERVER_MOD -> ClientArmor.inWorld()
                    ? "This server doesn't have OmniKey, so profiles can't be sent here. Copy it as a code instead."
                    : "Join a world to send profiles to other players.";
            case OLD_SERVER_MOD -> "This server has an older OmniKey: it needs 1.4 to pass profiles on.";
            case OFF -> "Sharing is off on this server.";
            case ON -> ClientShare.players().isEmpty()
                    ? "No one else is here. Open your world to LAN, or play on a server with OmniKey." : null;
        };
        // The list bounds are set before the early return so that mouseScrolled always has a
        // region to test.
        listY = ty;
        listH = btnY - 8 - ty;

        // When a status message applies, it replaces the player list. No row hits are recorded, so
        // rows cannot be clicked.
        if (why != null) {
            Ui.icon(g, Ui.Icon.INFO, x + PAD, ty, 8.0F, Theme.WARNING_TEXT);
            List<String> lines = Ui.wrap(why, textW - 13);
            for (int i = 0; i < lines.size(); i++)
                Ui.text(g, lines.get(i), x + PAD + 13, ty + i * 10, Theme.WARNING_TEXT);
            return;
        }

        List<ShareMessages.Player> players = ClientShare.players();
        int visible = Math.max(1, listH / ROW_H);
        // Clamps scroll so the last page is full. With 5 players and 3 visible rows, the largest
        // value is 2. With fewer players than rows, size minus visible is negative and the result
        // is 0.
        scroll = Math.max(0, Math.min(scroll, players.size() - visible));

        g.m_280588_(x + PAD, listY, x + w - PAD, listY + listH);
        for (int i = scroll; i < players.size() && i < scroll + visible; i++) {
            ShareMessages.Player pl = players.get(i);
            int ry = listY + (i - scroll) * ROW_H;
            Ui.roundRect(g, x + PAD, ry, textW, ROW_H - 2, 3.0F, 0x0AFFFFFF);
            Ui.textFit(g, pl.name(), x + PAD + 6, ry + 4, textW - 110, Theme.TEXT, false);
            int right = x + w - PAD - 6;

            switch (pl.ability()) {
                case READY -> {
                    ClientShare.Sent sent = ClientShare.sentTo(pl.name());
                    // A past share counts only if its profile name matches the profile now chosen.
                    // Switching profiles brings the Share button back for that player.
                    boolean thisOne = sent != null && p.getDisplayName().equals(sent.profileName());
                    // Sent or Added replaces the button. A declined share shows the button again,
                    // with "Declined" beside it.
                    if (thisOne && sent.outcome() != ClientShare.Outcome.DECLINED) {
                        String label = sent.outcome() == ClientShare.Outcome.ADDED ? "Added" : "Sent";
                        int labelW = Ui.width(label);
                        Ui.icon(g, Ui.Icon.CHECK, right - labelW - 11, ry + 4, 8.0F, Theme.TEXT_ACCENT);
                        Ui.text(g, label, right - labelW, ry + 4, Theme.TEXT_ACCENT_STRONG);
                    } else {
                        int bw = Ui.width("Share") + 16;
                        Ui.button(g, "share#to#" + pl.id(), right - bw + 4, ry + 1, bw, ROW_H - 4,
                                "Share", Ui.Kind.SECONDARY, mx, my);
                        // The action captures the player and profile from this frame. The value
                        // send returns becomes the note, so a null return clears any earlier
                        // message.
                        rowHit(right - bw + 4, ry + 1, bw, ROW_H - 4, () -> {
                            note = ClientShare.send(pl, p);
                        });
                        if (thisOne) Ui.text(g, "Declined", right - bw - Ui.width("Declined") - 2, ry + 4, Theme.WARNING_TEXT);
                    }
                }
                case NO_OMNIKEY ->
                        Ui.text(g, "No OmniKey", right - Ui.width("No OmniKey"), ry + 4, Theme.TEXT_MUTED);
                case OLD_OMNIKEY ->
                        Ui.text(g, "Older OmniKey", right - Ui.width("Older OmniKey"), ry + 4, Theme.TEXT_MUTED);
                default -> { }
            }
        }
        g.m_280618_();
    }

    private void renderReceived(GuiGraphics g, int ty, int textW, int mx, int my) {
        List<ClientShare.Incoming> list = ClientShare.waiting();
        listY = ty;
        listH = btnY - 8 - ty;

        if (list.isEmpty()) {
            List<String> lines = Ui.wrap(
                    "Nothing yet. When someone shares a profile with you, it shows here.", textW);
            for (int i = 0; i < lines.size(); i++)
                Ui.text(g, lines.get(i), x + PAD, ty + i * 10, Theme.TEXT_SECONDARY);
            return;
        }

        // Received rows are 4 pixels taller than player rows and leave a 2-pixel gap. With listH
        // 110, that gives 5 visible items.
        final int itemH = ROW_H + 4;
        int visible = Math.max(1, listH / itemH);
        scroll = Math.max(0, Math.min(scroll, list.size() - visible));

        g.m_280588_(x + PAD, listY, x + w - PAD, listY + listH);
        for (int i = scroll; i < list.size() && i < scroll + visible; i++) {
            ClientShare.Incoming in = list.get(i);
            int ry = listY + (i - scroll) * itemH;
            int rh = itemH - 2;
            boolean hov = Ui.hit(mx, my, x + PAD, ry, textW, rh);
            Ui.roundRect(g, x + PAD, ry, textW, rh, 3.0F, hov ? 0x16FFFFFF : 0x0AFFFFFF);

            int bw = Ui.width("View") + 16;
            int bx = x + w - PAD - 6 - bw + 4;
            // The bold name is capped so there is 20 pixels of room before the View button. The
            // sender and age text then fits into whatever space is left.
            int nameW = Math.min(Ui.widthBold(in.profileName()), bx - x - PAD - 20);
            Ui.textFit(g, in.profileName(), x + PAD + 6, ry + 5, nameW, -1, true);
            Ui.textFit(g, "from " + in.fromName() + " \u00b7 " + ClientShare.ago(in.receivedAt()),
                    x + PAD + 12 + nameW, ry + 5, bx - (x + PAD + 12 + nameW) - 6, Theme.TEXT_SECONDARY, false);
            Ui.button(g, "share#view#" + in.id(), bx, ry + 2, bw, rh - 4, "View",
                    Ui.Kind.SECONDARY, mx, my);

            // The hit rectangle covers the whole row, View button included, so a click anywhere on
            // the row opens the import child for that share. Closing the child sets it back to
            // null.
            rowHit(x + PAD, ry, textW, rh,
                    () -> child = new ImportProfileModal(in, this::added, () -> child = null));
        }
        g.m_280618_();
    }

    private void rowHit(int hx, int hy, int hw, int hh, Runnable action) {
        if (action == null) return;
        rowHits.add(new int[]{hx, hy, hw, hh});
        rowActions.add(action);
    }

    /**
     * Drops the child before passing the profile to the owner's callback.
     */
    private void added(Profile p) { child = null; onAdded.accept(p); }

    /**
     * Checks run in order: outside the window, the close icon, Done, the tabs, the left button,
     * the arrows, then the rows. Every path returns true, so the modal takes all clicks.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (child != null) return child.mouseClicked(mx, my, button);
        if (!Ui.hit(mx, my, x, y, w, h)) { onClose.run(); return true; }
        if (Ui.hit(mx, my, x + w - PAD - 16, y + PAD - 4, 16.0F, 16.0F)) { onClose.run(); return true; }
        if (Ui.hit(mx, my, doneX, btnY, doneW, ROW_H)) { onClose.run(); return true; }

        int waiting = ClientShare.waitingCount();
        String[] tabs = {"Send", waiting > 0 ? "Received (" + waiting + ")" : "Received"};
        int seg = Ui.segmentAt(tabs, x + PAD, y + PAD + TABS_H, TABS_H, mx, my);
        // Changing tab resets scroll and clears the note so neither carries over into the other
        // list.
        if (seg >= 0) { tab = seg; scroll = 0; note = null; return true; }

        if (Ui.hit(mx, my, leftX, btnY, leftW, ROW_H)) {
            if (tab == 0) copyCode();
            else child = new ImportProfileModal(this::added, () -> child = null);
            return true;
        }

        // The index is only moved here; chosen() wraps it on the next render.
        if (tab == 0 && Ui.hit(mx, my, prevX, arrowY, 14.0F, 14.0F)) { profileIndex--; note = null; return true; }
        if (tab == 0 && Ui.hit(mx, my, nextX, arrowY, 14.0F, 14.0F)) { profileIndex++; note = null; return true; }

        // The search runs backwards, so a rectangle recorded later wins if two overlap.
        for (int i = rowHits.size() - 1; i >= 0; i--) {
            int[] r = rowHits.get(i);
            if (Ui.hit(mx, my, r[0], r[1], r[2], r[3])) { rowActions.get(i).run(); return true; }
        }
        return true;
    }

    private void copyCode() {
        Profile p = chosen();
        try {
            // A RuntimeException from exporting or from this call is caught below. It is logged
            // with the profile id and its message is shown, so a failure never leaves the label
            // reading "Copied".
            Minecraft.m_91087_().f_91068_.m_90911_(ProfileShare.export(p));
            copiedUntil = System.currentTimeMillis() + 2500L;
            note = "Paste it to a friend; they choose Paste a code";
        } catch (RuntimeException e) {
            KeyFlowMod.LOGGER.error("[OmniKey] Could not export profile '{}'", p.getId(), e);
            note = "Could not copy the code: " + e.getMessage();
        }
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (child != null) return true;
        // Scrolling works only over the list band, one row per wheel step. A positive delta lowers
        // scroll and moves toward the top; render corrects any overshoot.
        if (Ui.hit(mx, my, x, listY, w, listH)) scroll -= (int) Math.signum(delta);
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Without a child, every key is consumed. Only Escape has an effect.
        if (child != null) return child.keyPressed(keyCode, scanCode, modifiers);
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) onClose.run();
        return true;
    }
}
