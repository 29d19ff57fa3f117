/*
 * Draws all HUD elements for each frame from the shared HudOverlay state and the user settings. It
 * runs on Forge's post-overlay render event, filtered to one vanilla overlay so that it draws once
 * per frame. The pinned keys and the key list are always considered; the toasts are drawn only
 * while one is active, placed in a dock chosen by their width, and stacked in slots so they don't
 * overlap. Each draw sets the shader alpha for its fade and puts it back to opaque afterwards.
 */
package dev.keyflow.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.KeyFlowSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Renders the OmniKey HUD elements: pinned keys, the active-bindings key list,
 * and the action/profile and armor/notice toasts.
 *
 * <p>Subscribes to Forge's {@link RenderGuiOverlayEvent} and draws after the
 * vanilla chat panel overlay. Toasts are frosted glass pills with a gesture
 * eyebrow line above the action's display name, drawn via the theme helpers in
 * {@link dev.keyflow.client.gui.theme.Ui}.
 */
public final class HudRenderer {

    /**
     * The gap, in GUI pixels, between the screen edge and the toasts.
     */
    private static final int MARGIN = 10;

    public HudRenderer() {}

    /**
     * This instance method must be registered on the Forge event bus for the annotation to take
     * effect.
     */
    @SubscribeEvent
    public void onRenderGui(final RenderGuiOverlayEvent.Post event) {

        // Draw once per frame, after the chat panel overlay.
        if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) {
            return;
        }

        final Minecraft mc = Minecraft.m_91087_();
        // Guards against no client instance being available.
        if (mc == null) return;
        if (mc.f_91066_.f_92062_) {
            return; // F1 / hide-HUD setting — suppress all KeyFlow HUD elements too
        }

        final KeyFlowSettings settings = KeyFlowSettings.getInstance();
        final HudOverlay state = HudOverlay.getInstance();
        final GuiGraphics gfx = event.getGuiGraphics();

        // Pinned keys and key list — drawn independently of the toasts.
        renderPinned(gfx, mc, settings);
        renderKeyList(gfx, mc, state);

        // The HUD setting gates only the action toast; the profile and armor toasts still show
        // when it is off.
        final boolean actionActive = settings.isHudEnabled() && state.isActionActive();
        final boolean profileActive = state.isProfileToastActive();
        final boolean armorActive = state.isArmorToastActive();
        // Nothing below needs to run when no toast is active; the pinned keys and key list have
        // already been drawn above.
        if (!actionActive && !profileActive && !armorActive) return;

        // The action toast takes precedence over the profile toast; the armor
        // toast gets its own slot.
        final String eyebrow = actionActive
                ? state.getGestureLabel()
                : (state.isProfileToastOmniSwitch() ? "Omni Switch" : "Profile");
        // While an action toast is active the profile toast's text is hidden, but its timer keeps
        // running, so it may reappear once the action toast ends.
        final String name = actionActive
                ? state.getActionName()
                : state.getProfileToastName();

        // Widest toast that will be drawn, to decide where they fit.
        int textW = 0;
        // The dock is chosen from the widest active toast, so all toasts in a frame share one
        // dock.
        if (actionActive || profileActive) textW = toastWidth(mc, eyebrow, name);
        if (armorActive) {
            textW = Math.max(textW, toastWidth(mc, state.getArmorTitle(), state.getArmorText()));
        }
        // Dock bottom-left beside vanilla's hotbar when there's room, otherwise top-left.
        final int hotbarHalf = 91; // 182/2 — vanilla hotbar half-width
        final int screenW = mc.m_91268_().m_85445_();
        // On a 427-pixel-wide GUI the space left of the hotbar is (427 - 182) / 2 - 4 = 118, so a
        // toast up to 108 wide docks beside the hotbar.
        final boolean beside = MARGIN + textW <= (screenW - hotbarHalf * 2) / 2 - 4;

        // Stack toasts without overlap: the action/profile toast takes the first
        // slot, the armor toast the next when both are drawn.
        int slot = 0;
        if (actionActive || profileActive) {
            final float alpha = actionActive ? state.getActionAlpha() : state.getProfileToastAlpha();
            // A slot is used up only when the toast actually drew, so a fully faded action toast
            // leaves slot 0 for the armor toast.
            if (toast(gfx, mc, eyebrow, name, actionActive ? Ui.Icon.BOLT : Ui.Icon.KEYBOARD, alpha, slot, beside, false)) slot++;
        }
        // The armor toast takes slot 1 only when the first toast drew; otherwise it takes slot 0.
        if (armorActive) {
            toast(gfx, mc, state.getArmorTitle(), state.getArmorText(),
                    state.isArmorWarning() ? Ui.Icon.INFO : Ui.Icon.CHECK,
                    state.getArmorToastAlpha(), slot, beside, state.isArmorWarning());
        }
    }

    /** Widest of eyebrow/name (name semibold), capped at half the screen, plus padding. */
    private static int toastWidth(final Minecraft mc, final String eyebrow, final String name) {
        final int textW = Math.max(Ui.width(eyebrow), Ui.widthBold(name));
        // Text wider than half the screen is capped there and later truncated; for example
        // 60-pixel text gives a box 60 + 34 = 94 wide.
        return Math.min(textW, mc.m_91268_().m_85445_() / 2) + 14 + 6 + 14; // padX + icon + gap + padX
    }

    /**
     * The single frosted toast renderer. {@code beside} chooses the dock: bottom-left
     * beside the hotbar vs top-left.
     *
     * @return true if the toast drew (faded to invisible returns false without drawing,
     *         so the caller doesn't consume a stacking slot)
     */
    private static boolean toast(final GuiGraphics gfx, final Minecraft mc, final String eyebrow,
                                 final String name, final Ui.Icon icon, final float alpha,
                                 final int slot, final boolean beside, final boolean warn) {
        // Returns before touching any render state, so nearly transparent toasts cost nothing.
        if (alpha <= 0.01f) return false;
        final int screenH = mc.m_91268_().m_85446_();
        final int boxW = toastWidth(mc, eyebrow, name);
        // Every toast is 30 pixels tall, so each further slot moves 34 pixels including the
        // 4-pixel gap.
        final int boxH = 8 + 18 + 4; // padY + icon block + padY
        final int boxX = MARGIN;
        // `slot` moves each further toast up (bottom-left dock) or down (top-left dock)
        // so stacked toasts don't overlap.
        final float slide = KeyFlowSettings.getInstance().isReduceMotion()
                ? 0f : (1f - alpha) * 6f;
        // At alpha 0.5 the slide is 3 pixels: toward the bottom edge in the bottom dock and toward
        // the top edge in the top dock; slot 1 in the bottom dock sits 34 pixels higher.
        final float boxY = beside
                ? screenH - MARGIN - boxH + slide - slot * (boxH + 4)
                : MARGIN - slide + slot * (boxH + 4);

        // The shader color multiplies everything drawn until it is reset at the end; without that
        // reset, later HUD rendering would keep the fade alpha.
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // Frosted capsule + hairline.
        Ui.glass(gfx, boxX, boxY, boxW, boxH, 8, 0xD9161922, 0x26FFFFFF);
        // Icon disc; a warm amber tint marks a warning.
        Ui.glass(gfx, boxX + 6, boxY + 7, 16, 16, 5, warn ? 0x1FFFB020 : 0x1F4F8BFF, warn ? 0x59FFB020 : 0x594F8BFF);
        Ui.icon(gfx, icon, boxX + 10, boxY + 11, 8, warn ? 0xFFFFD08A : 0xFFC9D8FF);
        // Text: eyebrow (accent) + name (white semibold)
        final int tx = boxX + 28;
        // This is the capped text width from toastWidth, so textFit truncates anything wider.
        final int tw = boxW - (14 + 6 + 14);
        Ui.textFit(gfx, eyebrow, tx, boxY + 5, tw, warn ? 0xFFFFD08A : 0xFF9DBCFF, false);
        Ui.textFit(gfx, name, tx, boxY + 16, tw, 0xFFFFFFFF, true);
        gfx.m_280262_();
        // Puts full opacity back for whatever renders next.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        return true;
    }

    /** Draws the pinned-keys stack per the user's layout setting. */
    private static void renderPinned(final GuiGraphics gfx, final Minecraft mc, final KeyFlowSettings settings) {
        // Skip when pinning is off, a screen is open, the F3 debug overlay is showing,
        // or there is no player.
        if (!settings.isPinnedKeys() || mc.f_91080_ != null || mc.f_91066_.f_92063_ || mc.f_91074_ == null) return;
        // Rows are rebuilt from the active bindings on every frame, so changes show at once.
        final java.util.List<PinnedKeysPanel.Row> rows = PinnedKeysPanel.rows(dev.keyflow.KeyFlowMod.getActiveBindings());
        // Returns before layout when there is nothing to pin.
        if (rows.isEmpty()) return;
        final int sw = mc.m_91268_().m_85445_();
        final int sh = mc.m_91268_().m_85446_();
        // Layout gets the GUI-scaled screen size and the settings, so position and size follow the
        // user's choices.
        PinnedKeysPanel.render(gfx, rows, PinnedKeysPanel.layout(rows, sw, sh, settings),
                settings.getPinnedOpacity());
        gfx.m_280262_();
    }

    /**
     * Renders the active-bindings key list, right-aligned to the screen edge.
     * Fades out after {@link HudOverlay#KEY_LIST_DISPLAY_MS}.
     */
    private static void renderKeyList(final GuiGraphics gfx, final Minecraft mc, final HudOverlay state) {
        final float alpha = state.getKeyListAlpha();
        // Below this alpha the card would be nearly invisible, so drawing is skipped.
        if (alpha <= 0.01f) return;
        final java.util.List<String[]> rows = state.getKeyListRows();
        final int screenW = mc.m_91268_().m_85445_();
        final int screenH = mc.m_91268_().m_85446_();

        // Cap the row count to fit the screen height; truncate with a "+N more" line
        // when there are more bindings than rows.
        final int rowH = 10;
        // On a 240-pixel-tall GUI, (120 - 24) / 10 = 9 rows fit; with 12 bindings 9 are shown plus
        // a "+ 3 more" line. On very short screens at least one row is still kept.
        final int maxRows = Math.max(1, Math.min(rows.size(), (screenH / 2 - 24) / rowH));

        // Size the frosted card to the longest key/action name.
        int keyW = 0, actW = 0;
        // Only the rows that will be drawn are measured, so hidden rows cannot widen the card.
        for (int i = 0; i < maxRows; i++) {
            keyW = Math.max(keyW, Ui.width(rows.get(i)[0]));
            actW = Math.max(actW, Ui.width(rows.get(i)[1]));
        }
        // Cap the inner width at screen/3; text that doesn't fit truncates via textFit.
        final int maxCardW = Math.max(80, screenW / 3);
        // Reserve at most 50 % of the card for keys; the rest is action + paddings.
        keyW = Math.min(keyW, maxCardW / 2);
        // The inner width is the larger of the title plus icon room and key, gap and action.
        int inner = Math.max(Ui.widthBold(state.getKeyListTitle()) + 12, keyW + 8 + actW);
        // Card width: capped inner width plus padding on both sides.
        final int cardW = Math.min(maxCardW, inner) + 8 + 8;

        // Free space between the hotbar's right edge and the screen edge.
        final int hotbarHalf = 91;
        // On a 427-pixel-wide GUI the hotbar ends at 213 + 91 + 6 = 310, which leaves 107 free
        // pixels on the right.
        final int hotbarRight = screenW / 2 + hotbarHalf + 6;
        final int freeRight = screenW - 10 - hotbarRight; // pixels free between hotbar & edge
        // The card goes beside the hotbar if it fits or if at least 110 pixels are free; in that
        // second case it is narrowed to the free space below.
        final boolean beside = cardW <= freeRight || freeRight >= 110;

        // When beside the hotbar, keep the card within the free space.
        final int boxW = beside ? Math.min(cardW, freeRight) : cardW;
        // Recompute keyW under boxW so paddings + action text actually fit.
        keyW = Math.min(keyW, boxW / 2 - 8 - 4);
        // True only when some bindings were cut by the row cap.
        final boolean truncated = rows.size() > maxRows;
        // For example 9 rows with truncation gives 18 + 90 + 10 + 4 = 122 pixels.
        final int boxH = 18 + maxRows * rowH + (truncated ? rowH : 0) + 4; // title block + rows + "more" + padY

        // When not beside, sit higher so the card stays clear of the hotbar.
        final int bottomY = beside ? screenH - 10 : screenH - 22 - 40;
        final float boxX = screenW - 10 - boxW;
        // The top is clamped to at least 10 pixels from the top edge before the fade slide is
        // added.
        final float boxY = Math.max(10, bottomY - boxH) + (KeyFlowSettings.getInstance().isReduceMotion() ? 0f : (1f - alpha) * 6f);

        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        Ui.glass(gfx, boxX, boxY, boxW, boxH, 8, 0xD9161922, 0x26FFFFFF);
        Ui.icon(gfx, Ui.Icon.KEYBOARD, boxX + 8, boxY + 6, 8, 0xFF9DBCFF);
        Ui.textFit(gfx, state.getKeyListTitle(), boxX + 8 + 8 + 4, boxY + 6, boxW - 28, 0xFFFFFFFF, true);
        // Rows are placed 10 pixels apart below the 18-pixel title block.
        for (int i = 0; i < maxRows; i++) {
            final float ry = boxY + 18 + i * rowH;
            Ui.textFit(gfx, rows.get(i)[0], boxX + 8, ry, keyW, 0xFFC9D8FF, false);
            // The action column starts after the key column plus an 8-pixel gap and takes the rest
            // of the card minus padding.
            Ui.textFit(gfx, rows.get(i)[1], boxX + 8 + 8 + keyW, ry, boxW - keyW - 24, 0xFFA9B1C2, false);
        }
        // The "more" line goes in the extra row reserved for it in boxH.
        if (truncated) {
            final int more = rows.size() - maxRows;
            Ui.text(gfx, "+ " + more + " more", boxX + 8, boxY + 18 + maxRows * rowH, 0xFF8A92A3);
        }
        gfx.m_280262_();
        // Resets the shader alpha so later rendering is not faded.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
}
