/*
 * Lists every key bound by more than one active binding and offers to resolve one key or all of
 * them. The conflict list is detected when the modal is built and detected again after each
 * resolve, so the cards always reflect the bindings after the last change. Each render clears and
 * rebuilds a list of clickable rectangles with their actions, and mouseClicked runs the first one
 * hit, searching from the last added. Scrolling only moves scrollOffset, which render subtracts
 * from the list's top.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.binding.ConflictDetector;
import dev.keyflow.binding.SmartConflictResolver;
import dev.keyflow.client.gui.theme.Ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The conflict resolver: every shared key with what competes for it, and a
 * one-click answer that gives each its own gesture.
 */
public final class ConflictResolverModal {

    private final Runnable onClose;
    /**
     * Replaced, not edited, after each resolve action.
     */
    private List<ConflictDetector.KeyConflict> conflicts;

    private int modalX, modalY, modalW, modalH;
    private int scrollOffset = 0;

    private record Hit(float x, float y, float w, float h, Runnable action) {}
    /**
     * Filled during render, so clicks always match the most recently drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    public ConflictResolverModal(Runnable onClose) {
        this.onClose = onClose;
        this.conflicts = ConflictDetector.detectKeyConflicts(KeyFlowMod.getActiveBindings());
    }

    private static int cardHeight(ConflictDetector.KeyConflict c) {
        // For example, three competing labels give 22 + 33 = 55 px; the list adds a 5 px gap after
        // each card.
        return 22 + c.labels().size() * 11;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        var mc = Minecraft.m_91087_();
        int screenW = mc.m_91268_().m_85445_();
        int screenH = mc.m_91268_().m_85446_();

        hits.clear();
        modalW = Math.min(380, screenW - 16);
        modalH = Math.min(260, screenH - 16);
        modalX = (screenW - modalW) / 2;
        modalY = (screenH - modalH) / 2;

        Ui.scrim(gfx, screenW, screenH);
        Ui.beginOpen(gfx, "conflicts", screenW / 2f, screenH / 2f);
        Ui.window(gfx, modalX, modalY, modalW, modalH);
        int x = modalX + 12, w = modalW - 24;

        String title = "Shared keys";
        Ui.textBold(gfx, title, x, modalY + 10, 0xFFE8ECF4);
        Ui.chip(gfx, String.valueOf(conflicts.size()), x + Ui.widthBold(title) + 6, modalY + 9,
                0x1FFFB020, 0x59FFB020, 0xFFFFD08A);

        Ui.iconButton(gfx, "conf#close", modalX + modalW - 28, modalY + 7, 16, Ui.Icon.CLOSE, mouseX, mouseY);
        hits.add(new Hit(modalX + modalW - 28, modalY + 7, 16, 16, onClose));

        Ui.textFit(gfx, "These would fire together. Resolve gives each its own gesture on the key.",
                x, modalY + 24, w, 0xFFA9B1C2, false);

        // The list, scrolled.
        final int listY = modalY + 40;
        // The space between the 40 px header and the footer's button and margins; with modalH 260
        // this is 180 px.
        final int listH = modalH - 40 - 12 - 18 - 10;
        gfx.m_280588_(modalX + 4, listY, modalX + modalW - 4, listY + listH);

        int curY = listY - scrollOffset;
        if (conflicts.isEmpty()) {
            Ui.icon(gfx, Ui.Icon.CHECK, modalX + modalW / 2f - 8, listY + listH / 2f - 16, 16, 0xFF9DBCFF);
            Ui.textCentered(gfx, "No shared keys left", modalX + modalW / 2f, listY + listH / 2f + 4, 0xFFE8ECF4, true);
        }

        for (var c : conflicts) {
            int cardH = cardHeight(c);
            // Cards wholly outside the visible band are not drawn but still advance curY, so the
            // positions further down stay correct.
            if (curY + cardH < listY || curY > listY + listH) { curY += cardH + 5; continue; }

            Ui.glass(gfx, x, curY, w, cardH, 5, 0x1FFFB020, 0x59FFB020);
            Ui.textBold(gfx, c.keyName(), x + 8, curY + 6, 0xFFFFFFFF);
            Ui.text(gfx, c.labels().size() + " competing", x + 8 + Ui.widthBold(c.keyName()) + 6,
                    curY + 6, 0xFFFFD08A);

            float rw = Ui.width("Resolve") + 18;
            Ui.button(gfx, "conf#res#" + c.keyName(), x + w - rw - 5, curY + 4, rw, 13,
                    "Resolve", Ui.Kind.SECONDARY, mouseX, mouseY);
            // The button registers a hit only when it lies fully inside the visible band, so a
            // button cut off at the edge cannot be clicked.
            if (curY + 4 >= listY && curY + 17 <= listY + listH) {
                hits.add(new Hit(x + w - rw - 5, curY + 4, rw, 13, () -> {
                    // c is captured from this frame's list; re-detecting afterwards replaces the
                    // list the next render draws.
                    SmartConflictResolver.resolve(c.keyCode());
                    conflicts = ConflictDetector.detectKeyConflicts(KeyFlowMod.getActiveBindings());
                    mouseScrolled(0, 0, 0);   // clamps the scroll to the shorter list
                }));
            }

            int mY = curY + 20;
            for (String label : c.labels()) {
                Ui.textFit(gfx, label, x + 14, mY, w - 22, 0xFFA9B1C2, false);
                mY += 11;
            }
            curY += cardH + 5;
        }

        gfx.m_280618_();

        // Footer
        float by = modalY + modalH - 12 - 18;
        if (!conflicts.isEmpty()) {
            float aw = Ui.widthBold("Resolve all") + 34;
            Ui.button(gfx, "conf#all", x, by, aw, 18, "Resolve all", Ui.Icon.BOLT, Ui.Kind.PRIMARY, mouseX, mouseY);
            hits.add(new Hit(x, by, aw, 18, () -> {
                SmartConflictResolver.resolveAll();
                conflicts = ConflictDetector.detectKeyConflicts(KeyFlowMod.getActiveBindings());
                mouseScrolled(0, 0, 0);
                // The modal closes itself once nothing is left to resolve.
                if (conflicts.isEmpty()) onClose.run();
            }));
        }

        float dw = Ui.width("Done") + 28;
        Ui.button(gfx, "conf#done", x + w - dw, by, dw, 18, "Done", Ui.Kind.SECONDARY, mouseX, mouseY);
        hits.add(new Hit(x + w - dw, by, dw, 18, onClose));

        Ui.endOpen(gfx);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unlike inside the panel, clicks outside it are not consumed.
        if (!Ui.hit(mouseX, mouseY, modalX, modalY, modalW, modalH)) return false;
        // Searching from the end lets controls added later, which are drawn over earlier ones,
        // take the click.
        for (int i = hits.size() - 1; i >= 0; i--) {
            var h = hits.get(i);
            if (Ui.hit(mouseX, mouseY, h.x(), h.y(), h.w(), h.h())) {
                h.action().run();
                return true;
            }
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        final int listH = modalH - 40 - 12 - 18 - 10;
        int totalH = 0;
        for (var c : conflicts) totalH += cardHeight(c) + 5;
        int maxScroll = Math.max(0, totalH - listH);
        scrollOffset = Math.max(0,
                Math.min(scrollOffset - (int) (delta * 16), maxScroll));
        return true;
    }
}
