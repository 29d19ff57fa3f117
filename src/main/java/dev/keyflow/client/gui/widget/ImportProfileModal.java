package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.client.share.ClientShare;
import dev.keyflow.config.ProfileShare;
import dev.keyflow.profile.Profile;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;

/**
 * Paste-a-code flow for importing a {@code KF1:} profile: paste → preview → confirm. A friend's pending offer
 * reuses it ({@code offer != null}): the code is already decoded, so Paste is replaced with Accept/Decline and a
 * "Profile from <name>" header; nothing is added unless accepted.
 */
public final class ImportProfileModal {

    /**
     * Inner margin in pixels, used for the horizontal insets of all content and for the top and
     * bottom offsets of the title and button row.
     */
    private static final int PAD = 12;

    /**
     * onAdded receives the profile that was created, and onBack is run to leave the modal. offer
     * is null in paste mode; when it is set, the labels, the header and the action of the left
     * button all change.
     */
    private final Consumer<Profile> onAdded;
    private final Runnable onBack;
    private final ClientShare.Incoming offer;
    /**
     * A null preview shows the paste prompt and any error; a non-null preview shows the summary
     * and enables the go button. A failed read or a failed add both reset it to null.
     */
    private ProfileShare.Preview preview;
    private String error;

    /**
     * Window and button geometry is computed in render and reused by mouseClicked for hit-testing,
     * so clicks match what was last drawn.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int goX;
    private int goW;
    private int otherX;
    private int otherW;
    private int btnY;

    public ImportProfileModal(Consumer<Profile> onAdded, Runnable onBack) {
        this.onAdded = onAdded;
        this.onBack = onBack;
        offer = null;
    }

    /** Review a profile a friend sent: decoded up front, accepted or declined here. */
    public ImportProfileModal(ClientShare.Incoming offer, Consumer<Profile> onAdded, Runnable onBack) {
        this.onAdded = onAdded;
        this.onBack = onBack;
        this.offer = offer;
        // Taking the preview up front means offer mode opens straight on the summary with Accept
        // enabled, and error starts null.
        preview = offer.preview();
    }

    private void paste() {
        // Both fields are cleared before reading, so a failed read leaves only the new error on
        // screen rather than a stale preview beside it.
        preview = null;
        error = null;
        try {
            // Whatever ProfileShare.read returns becomes the preview; a ShareException is caught
            // and its message becomes the error instead.
            preview = ProfileShare.read(Minecraft.m_91087_().f_91068_.m_90876_());
        } catch (ProfileShare.ShareException e) {
            error = e.getMessage();
        }
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();

        w = Math.min(360, sw - 16);
        int textW = w - PAD * 2;
        List<String> intro = Ui.wrap("Copy an OmniKey profile code (it starts with KF1:), then press Paste or Ctrl+V.", textW);
        List<String> err = error != null ? Ui.wrap(error, textW - 14) : List.of();

        List<String> cmds = preview != null ? preview.commands() : List.of();
        // Body height is estimated from the same line heights used below. For example, with no
        // preview, two intro lines and one error line give 2*11 + 6 + 11 = 39, so h = 30 + 39 + 42
        // = 111 on a large screen. With a preview that has armor and three commands, the body is
        // 42 + 13 + 13 + 30 + 8 = 106.
        int body = preview == null
                ? intro.size() * 11 + (err.isEmpty() ? 0 : 6 + err.size() * 11)
                : 42 + (preview.armor() != null ? 13 : 0) + (cmds.isEmpty() ? 10 : 13 + cmds.size() * 10 + 8);
        int footer = 42; // button row
        // The height is capped at 260 and at the screen height minus 16; the command box below
        // shrinks to fit inside that cap.
        h = Math.min(30 + body + footer, Math.min(260, sh - 16));
        x = (sw - w) / 2;
        y = (sh - h) / 2;

        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, "import", sw / 2f, sh / 2f);
        Ui.window(gfx, x, y, w, h);

        int ty = y + PAD;
        Ui.icon(gfx, Ui.Icon.DOWNLOAD, x + PAD, ty, 9, Theme.TEXT_ACCENT);
        String title = offer != null ? "Profile from " + offer.fromName() : "Paste a profile code";
        Ui.textFit(gfx, title, x + PAD + 14, ty, textW - 14, Theme.TEXT, true);
        ty += 18;

        if (preview == null) {
            for (String line : intro) {
                Ui.text(gfx, line, x + PAD, ty, Theme.TEXT_SECONDARY);
                ty += 11;
            }
            ty += 6;
            if (!err.isEmpty()) {
                Ui.icon(gfx, Ui.Icon.INFO, x + PAD, ty, 8, Theme.DANGER_TEXT);
                for (String line : err) {
                    Ui.text(gfx, line, x + PAD + 13, ty, Theme.DANGER_TEXT);
                    ty += 11;
                }
            }
        } else {
            Ui.glass(gfx, x + PAD, ty, textW, 34, 5, Theme.FILL, Theme.STROKE);
            Ui.textFit(gfx, preview.name(), x + PAD + 8, ty + 6, textW - 16, -1, true);
            String info = preview.bindings() + (preview.bindings() == 1 ? " binding" : " bindings");
            Ui.text(gfx, info, x + PAD + 8, ty + 19, Theme.TEXT_SECONDARY);
            if (preview.rule() != null) {
                int iw = Ui.width(info) + 10;
                Ui.icon(gfx, Ui.Icon.BOLT, x + PAD + 8 + iw, ty + 19, 8, Theme.TEXT_ACCENT);
                Ui.textFit(gfx, "Omni Switch: " + preview.rule(), x + PAD + 8 + iw + 12, ty + 19, textW - 16 - iw - 12, Theme.TEXT_ACCENT_STRONG, false);
            }
            ty += 42;
            if (preview.armor() != null) {
                Ui.icon(gfx, Ui.Icon.CHECK, x + PAD, ty, 8, Theme.TEXT_ACCENT);
                Ui.textFit(gfx, preview.armor(), x + PAD + 13, ty, textW - 13, Theme.TEXT_SECONDARY, false);
                ty += 13;
            }
            if (cmds.isEmpty()) {
                Ui.icon(gfx, Ui.Icon.CHECK, x + PAD, ty, 8, Theme.TEXT_ACCENT);
                Ui.text(gfx, "Sends no commands or chat messages", x + PAD + 13, ty, Theme.TEXT_SECONDARY);
            } else {
                Ui.icon(gfx, Ui.Icon.INFO, x + PAD, ty, 8, Theme.WARNING_TEXT);
                Ui.textFit(gfx, "Its keys can send these commands or chat messages:", x + PAD + 13, ty, textW - 13, Theme.WARNING_TEXT, false);
                ty += 13;
                // The box is sized to the remaining space above the footer, but is never smaller
                // than 14 pixels.
                int boxH = Math.max(14, Math.min(cmds.size() * 10 + 8, y + h - footer - ty));
                Ui.glass(gfx, x + PAD, ty, textW, boxH, 5, Theme.WARNING_FILL, Theme.WARNING_STROKE);
                // For example, with 20 commands and 60 pixels free, boxH is 60 and maxLines is 5.
                // Rows 0 to 3 show commands, and row 4 reads "… and 16 more", since 20 - 4 = 16.
                int maxLines = Math.max(1, (boxH - 6) / 10);
                for (int i = 0; i < cmds.size() && i < maxLines; i++) {
                    String line = i == maxLines - 1 && cmds.size() > maxLines
                            ? "… and " + (cmds.size() - i) + " more" : cmds.get(i);
                    Ui.textFit(gfx, line, x + PAD + 6, ty + 4 + i * 10, textW - 12, Theme.TEXT, false);
                }
            }
        }

        // The buttons are laid out right to left from the window's right edge: go first, then the
        // other button 6 pixels to its left.
        btnY = y + h - PAD - 18;
        String go = offer != null ? "Accept" : "Add profile";
        String other = offer != null ? "Decline" : "Paste";
        goW = Ui.widthBold(go) + 28;
        otherW = Ui.width(other) + 24;
        goX = x + w - PAD - goW;
        otherX = goX - 6 - otherW;
        Ui.button(gfx, "import#other", otherX, btnY, otherW, 18, other,
                offer != null ? Ui.Kind.DANGER : Ui.Kind.SECONDARY, mouseX, mouseY);
        if (preview != null) {
            Ui.button(gfx, "import#go", goX, btnY, goW, 18, go, Ui.Kind.PRIMARY, mouseX, mouseY);
        } else {
            Ui.glass(gfx, goX, btnY, goW, 18, 5, Theme.FILL, Theme.STROKE);
            Ui.textCentered(gfx, go, goX + goW / 2f, btnY + 5, Theme.TEXT_MUTED, true);
        }
        Ui.text(gfx, "Esc to go back", x + PAD, btnY + 5, Theme.TEXT_MUTED);

        Ui.endOpen(gfx);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // Any click outside the window runs onBack. Every click returns true, so none fall through
        // to what lies underneath.
        if (!Ui.hit(mx, my, x, y, w, h)) {
            onBack.run();
            return true;
        }
        if (Ui.hit(mx, my, otherX, btnY, otherW, 18)) {
            if (offer != null) {
                ClientShare.decline(offer);
                onBack.run();
            } else {
                paste();
            }
        } else if (Ui.hit(mx, my, goX, btnY, goW, 18) && preview != null) {
            add();
        }
        return true;
    }

    private void add() {
        try {
            Profile p = offer != null
                    ? ClientShare.accept(offer)
                    : ProfileShare.importProfile(preview, KeyFlowMod.getProfileManager(), KeyFlowMod.getActionRegistry());
            onAdded.accept(p);
        } catch (RuntimeException e) {
            // Keep the modal open and show the failure instead of the preview.
            KeyFlowMod.LOGGER.error("[OmniKey] Adding profile '{}' failed", preview.name(), e);
            // Clearing the preview also disables the go button. In offer mode only Decline remains
            // usable after a failure, because paste() is never reached there.
            preview = null;
            error = "Could not add it: " + e.getMessage();
        }
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape runs onBack, matching the "Esc to go back" hint. Enter and keypad Enter add the
        // profile only when a preview exists.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            onBack.run();
        } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (preview != null) {
                add();
            }
        } else if (offer == null && Screen.m_96630_(keyCode)) {
            paste();
        }
        return true;
    }
}
