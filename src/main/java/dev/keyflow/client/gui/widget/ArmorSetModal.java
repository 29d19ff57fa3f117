/*
 * Edits the profile's armor set inside a centered modal: one row per slot, a button that copies
 * the armor being worn, an effect picker with a preview, and an optional world toggle. render lays
 * everything out again every frame and stores each control's rectangle in fields, and mouseClicked
 * tests clicks against those same rectangles, so the two must keep matching geometry. Every change
 * goes through save, which replaces the working copy, writes it to the profile and saves the
 * config at once. effectsOpen makes the effect list a layer of its own: render strips hover from
 * the controls under it, and mouseClicked lets it take the next click.
 */
package dev.keyflow.client.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.armor.ArmorEffect;
import dev.keyflow.armor.ArmorPiece;
import dev.keyflow.armor.ArmorSet;
import dev.keyflow.armor.ArmorSlot;
import dev.keyflow.armor.BackpackAccess;
import dev.keyflow.client.armor.ArmorPreview;
import dev.keyflow.client.armor.ClientArmor;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.profile.Profile;
import dev.keyflow.server.ArmorStatusMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * The armor-set modal.
 *
 * <p>A row per slot with the item, its enchantments and a clear button, a button
 * to take the armor the player is wearing, an effect picker with a preview, and one
 * line of copy for the last change. When the server allows it, a toggle turns armor
 * switching on or off for the world.
 */
public final class ArmorSetModal {

    private static final int PAD = 12;
    private static final int ROW_H = 24;
    /**
     * Width of the player-model column; rows shift right by this plus 8 px only when a player
     * exists.
     */
    private static final int MODEL_W = 64;

    private final Profile profile;
    private final Runnable onClose;

    /**
     * Local copy shown by the modal; it is kept equal to what save last stored on the profile.
     */
    private ArmorSet working;
    /**
     * One line of feedback under the picker; null hides it and removes its 12 px from the panel
     * height.
     */
    private String note;

    private int x, y, w, h, rowsX, rowsY, rowsW;
    private int useX, useY, useW;
    private int fieldX, fieldY, fieldW;
    private int previewX, previewY, previewW;
    /**
     * toggleX is -1 whenever no toggle is drawn; mouseClicked checks for this before testing the
     * toggle rectangle.
     */
    private int doneX, doneW, clearX, clearW, btnY, toggleX = -1, toggleY;
    /** True while the effect list is showing; a modal over the modal. */
    private boolean effectsOpen;
    /**
     * Grid geometry from the last renderEffectList call, used by mouseClicked to find the clicked
     * cell.
     */
    private int listX, listY, listCols, cellW;
    private static final int CELL_H = 13;

    public ArmorSetModal(Profile profile, Runnable onClose) {
        this.profile = profile;
        this.onClose = onClose;
        // A profile with no stored set starts from an empty one, so working is never null.
        this.working = profile.getArmorSet() != null ? profile.getArmorSet() : ArmorSet.empty();
    }

    /** Persist a change: store it on the profile and save the config. */
    private void save(ArmorSet next) {
        // working is set before the profile so the next render already shows the change, even
        // though the config save follows.
        working = next;
        profile.setArmorSet(next);
        ConfigSerializer.save(KeyFlowMod.getProfileManager());
    }

    public void render(GuiGraphics gfx, int mx, int my) {
        var mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_(), sh = mc.m_91268_().m_85446_();
        w = Math.min(400, sw - 16);
        int textW = w - 24;

        // Size the panel to its contents.
        String status = ClientArmor.statusLine();
        ArmorStatusMessage s = ClientArmor.status();
        boolean canToggle = ClientArmor.inWorld() && s != null && s.canToggle();
        var statusLines = Ui.wrap(status, textW - 13 - (canToggle ? 30 : 0));
        // Height is built bottom-up: status lines at 10 px plus 8, four rows (4 × 24 = 96) plus 4,
        // the 14 px button row plus 6, and 12 for a note. With two status lines and no note the
        // body is 20 + 8 + 96 + 4 + 14 + 6 = 148, giving h = min(30 + 148 + 38, sh - 8) = 216.
        int body = statusLines.size() * 10 + 8 + 96 + 4 + 14 + 6 + (note != null ? 12 : 0);
        int footer = 38;
        h = Math.min(30 + body + footer, sh - 8);
        x = (sw - w) / 2;
        y = (sh - h) / 2;
        // While the effect list is on top, the controls under it get no hover.
        boolean listOpen = effectsOpen;
        // -1 lies left of the panel, since x is at least 8, so no hover test under the list can
        // succeed.
        int bmx = listOpen ? -1 : mx, bmy = listOpen ? -1 : my;

        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, "armor", sw / 2f, sh / 2f);
        Ui.window(gfx, x, y, w, h);
        int ty = y + 12;

        Ui.icon(gfx, Ui.Icon.ARMOR, x + 12, ty, 9, 0xFF9DBCFF);
        Ui.textFit(gfx, "Armor set · " + profile.getDisplayName(), x + 12 + 14, ty, textW - 14, 0xFFE8ECF4, true);
        ty += 18;

        // Status: a check when armor switching is available, an amber info icon
        // when it isn't. The toggle turns switching on or off for everyone in the world.
        boolean ok = ClientArmor.available();
        Ui.icon(gfx, ok ? Ui.Icon.CHECK : Ui.Icon.INFO, x + 12, ty, 8, ok ? 0xFF9DBCFF : 0xFFFFD08A);
        for (int i = 0; i < statusLines.size(); i++) {
            Ui.text(gfx, statusLines.get(i), x + 12 + 13, ty + i * 10, ok ? 0xFFA9B1C2 : 0xFFFFD08A);
        }
        // Reset every frame so a toggle that disappears (leaving the world, status lost) also
        // stops taking clicks.
        toggleX = -1;
        if (canToggle) {
            toggleX = x + w - 12 - 22;
            toggleY = ty - 2;
            Ui.toggle(gfx, "armor#allow", toggleX, toggleY, s.enabled(), bmx, bmy);
        }
        ty += statusLines.size() * 10 + 8;

        // Player model beside the rows, while in a world.
        LocalPlayer player = mc.f_91074_;
        rowsX = x + 12 + (player != null ? MODEL_W + 8 : 0);
        rowsW = x + w - 12 - rowsX;
        rowsY = ty;
        if (player != null) {
            Ui.glass(gfx, x + 12, ty, MODEL_W, 92, 5, 0x0AFFFFFF, 0x14FFFFFF);
            RenderSystem.enableDepthTest();
            int scale = 38;
            InventoryScreen.m_274545_(gfx, x + 12 + MODEL_W / 2, ty + ROW_H * 4 - 10,
                    scale, (x + 12 + MODEL_W / 2f) - mx, ty + 20 - my, player);
            RenderSystem.disableDepthTest();
        }
        for (ArmorSlot slot : ArmorSlot.values()) {
            renderRow(gfx, slot, rowsX, rowsY + slot.ordinal() * ROW_H, rowsW, bmx, bmy);
        }
        // Matches the 96 + 4 reserved for the rows when the height was computed.
        ty += ROW_H * 4 + 4;

        // Fill the set from what's worn, or preview the selected effect (only
        // offered in a world with an effect chosen).
        useW = Ui.width("Use what I'm wearing") + 18;
        useX = rowsX;
        useY = ty;
        Ui.button(gfx, "armor#use", useX, useY, useW, 14, "Use what I'm wearing",
                Ui.Kind.SECONDARY, bmx, bmy);

        previewW = Ui.width("Preview") + 16;
        previewX = x + w - 12 - previewW;
        previewY = ty;
        // Must keep the same condition mouseClicked checks at the preview button, or a hidden
        // button could still be clicked.
        boolean canPreview = player != null && working.effect() != ArmorEffect.NONE;
        if (canPreview) {
            Ui.button(gfx, "armor#preview", previewX, previewY, previewW, 14,
                    "Preview", Ui.Kind.SECONDARY, bmx, bmy);
        }

        // Effect picker: a field that opens a list of every effect.
        int widest = 0;
        for (var e : ArmorEffect.values()) widest = Math.max(widest, Ui.width(e.label));
        fieldW = widest + 22;
        // The field is placed from previewX even when the preview button is not drawn, so the
        // picker never moves as the effect changes.
        fieldX = previewX - 6 - fieldW;
        fieldY = ty;
        boolean fieldHov = Ui.hit(bmx, bmy, fieldX, fieldY, fieldW, 14);
        Ui.glass(gfx, fieldX, fieldY, fieldW, 14, 5,
                !fieldHov && !listOpen ? 0x0AFFFFFF : 0x16FFFFFF, listOpen ? 0x594F8BFF : 0x26FFFFFF);
        Ui.textFit(gfx, working.effect().label, fieldX + 6, fieldY + 3, fieldW - 20, 0xFFE8ECF4, false);
        Ui.icon(gfx, Ui.Icon.CHEVRON_DOWN, fieldX + fieldW - 12, fieldY + 4, 7,
                0xFFA9B1C2, listOpen ? 180 : 0);
        // The label ends 6 px left of the field, mirroring the gap between field and preview
        // button.
        Ui.text(gfx, "Effect", fieldX - 6 - Ui.width("Effect"), fieldY + 3, 0xFFA9B1C2);
        ty += 14 + 6;
        if (note != null) {
            Ui.textFit(gfx, note, x + 12, ty, textW, 0xFFA9B1C2, false);
        }

        // Footer.
        btnY = y + h - 12 - 18;
        doneW = Ui.widthBold("Done") + 28;
        doneX = x + w - 12 - doneW;
        clearW = Ui.width("Clear set") + 20;
        clearX = x + 12;
        // The clear button exists only for a non-empty set; mouseClicked tests the same isEmpty
        // condition.
        if (!working.isEmpty()) {
            Ui.button(gfx, "armor#clear", clearX, btnY, clearW, 18, "Clear set", Ui.Kind.DANGER, bmx, bmy);
        } else {
            Ui.text(gfx, "Esc to close", x + 12, btnY + 5, 0xFF8A92A3);
        }
        Ui.button(gfx, "armor#done", doneX, btnY, doneW, 18, "Done", Ui.Kind.PRIMARY, bmx, bmy);

        // The list goes down last so it paints over the rows.
        if (listOpen) {
            renderEffectList(gfx, sw, sh, mx, my);
        }

        Ui.endOpen(gfx);

        // s is non-null here, because toggleX is set only when canToggle already required it.
        if (!listOpen && toggleX >= 0 && Ui.hit(mx, my, toggleX, toggleY, 22, 12)) {
            Ui.tooltip(gfx, List.of(
                    s.enabled() ? "Turn armor switching off" : "Turn armor switching on",
                    "For everyone in this world"), mx, my);
        }
    }

    /**
     * The effect list, as a small grid by its field: below it when there's room,
     * above it otherwise.
     */
    private void renderEffectList(GuiGraphics gfx, int sw, int sh, int mx, int my) {
        var all = ArmorEffect.values();
        int widest = 0;
        for (var e : all) widest = Math.max(widest, Ui.width(e.label));
        // Up to three columns, as many as fit the screen.
        cellW = widest + 14;
        // Columns are capped at three and at least one. For example, a widest label of 60 gives
        // cellW 74; on a 200 px screen (200 - 16) / 76 = 2 columns, so seven effects need (7 + 1)
        // / 2 = 4 rows.
        listCols = Math.max(1, Math.min(3, (sw - 16) / (cellW + 2)));
        int rows = (all.length + listCols - 1) / listCols;
        int lw = listCols * cellW + 8;
        int lh = rows * CELL_H + 8;
        // The list's right edge lines up with the field's, pulled in to keep an 8 px margin; the
        // outer max wins, so a list wider than the screen sticks to the left margin.
        listX = Math.max(8, Math.min(fieldX + fieldW - lw, sw - 8 - lw));
        // Below the field when it fits within 4 px of the bottom, otherwise its bottom sits 3 px
        // above the field.
        listY = fieldY + 14 + 3 + lh <= sh - 4 ? fieldY + 14 + 3 : fieldY - 3 - lh;
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 50);
        Ui.shadow(gfx, listX, listY, lw, lh, 5);
        Ui.glass(gfx, listX, listY, lw, lh, 5, 0xFF181B25, 0x26FFFFFF);
        for (int i = 0; i < all.length; i++) {
            // Cells fill row by row; mouseClicked repeats this arithmetic, so both must change
            // together.
            int cx = listX + 4 + (i % listCols) * cellW;
            int cy = listY + 4 + (i / listCols) * CELL_H;
            boolean sel = all[i] == working.effect();
            boolean hov = Ui.hit(mx, my, cx, cy, cellW, CELL_H);
            if (sel) Ui.roundRect(gfx, cx, cy, cellW, CELL_H, 3, 0xFF3A6FE0);
            else if (hov) Ui.roundRect(gfx, cx, cy, cellW, CELL_H, 3, 0x16FFFFFF);
            Ui.text(gfx, all[i].label, cx + 6, cy + 3, sel ? 0xFFFFFFFF : 0xFFE8ECF4);
        }
        gfx.m_280168_().m_85849_();
    }

    private void renderRow(GuiGraphics gfx, ArmorSlot slot, int rx, int ry, int rw, int mx, int my) {
        // A null piece means the slot is left as it is when the set is applied.
        ArmorPiece piece = working.get(slot);
        Ui.slot(gfx, rx, ry, 20, 20, 3);

        int tx = rx + 26;
        if (piece == null) {
            Ui.text(gfx, slot.label, tx, ry + 2, 0xFFA9B1C2);
            // Blank means "swap nothing here".
            Ui.text(gfx, "Leave as is", tx, ry + 11, 0xFF8A92A3);
            return;
        }
        renderItemIcon(gfx, stackOf(piece), rx + 2, ry + 2, 16);
        // Reserves a 14 px clear-button column at the row's right edge; mouseClicked tests the
        // same rectangle.
        int clearXr = rx + rw - 14;
        Ui.textFit(gfx, displayName(piece), tx, ry + 2, clearXr - tx - 4, 0xFFE8ECF4, false);
        Ui.textFit(gfx, enchantmentsText(piece, slot), tx, ry + 11, clearXr - tx - 4, 0xFF8A92A3, false);

        boolean hov = Ui.hit(mx, my, clearXr, ry + 3, 14, 14);
        Ui.icon(gfx, Ui.Icon.CLOSE, clearXr + 3, ry + 6.5f, 7, hov ? 0xFFE8ECF4 : 0xFF8A92A3);
    }

    /** Draw a 16 px item with its real item renderer, at any {@code size}. */
    private static void renderItemIcon(GuiGraphics gfx, ItemStack stack, float ix, float iy, float size) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(ix, iy, 0);
        // size / 16 is the drawing factor: 16 gives 1, 24 gives 1.5.
        gfx.m_280168_().m_85841_(size / 16f, size / 16f, 1f);
        RenderSystem.enableDepthTest();
        gfx.m_280480_(stack, 0, 0);
        RenderSystem.disableDepthTest();
        gfx.m_280168_().m_85849_();
    }

    /** The stored piece as a renderable stack; a barrier when the item isn't in the game. */
    static ItemStack stackOf(ArmorPiece piece) {
        Item item = itemOf(piece);
        // Only a missing item yields the barrier, so the row still shows something for an item
        // from another game.
        if (item == null) return new ItemStack(Items.f_42127_); // barrier: "not installed"
        ItemStack stack = new ItemStack(item);
        var ench = new HashMap<Enchantment, Integer>();
        // Enchantments whose id is null or not registered are dropped, and the remaining levels
        // are applied only when at least one is left.
        for (var e : piece.enchantments().entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(e.getKey());
            Enchantment en = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (en != null) ench.put(en, e.getValue());
        }
        if (!ench.isEmpty()) {
            EnchantmentHelper.m_44865_(ench, stack);
        }
        return stack;
    }

    private static Item itemOf(ArmorPiece piece) {
        ResourceLocation id = ResourceLocation.m_135820_(piece.item());
        // containsKey is tested first so that only a registered id produces an item; anything else
        // is null.
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return null;
        return ForgeRegistries.ITEMS.getValue(id);
    }

    static String displayName(ArmorPiece piece) {
        // A stored name takes precedence over the item's own name.
        if (piece.name() != null) return piece.name();
        Item item = itemOf(piece);
        return item == null ? piece.item() + " (not in this game)" : item.m_41466_().getString();
    }

    private static String enchantmentsText(ArmorPiece piece, ArmorSlot slot) {
        if (piece.enchantments().isEmpty()) return slot.label + " · no enchantments";
        var parts = new ArrayList<String>();
        for (var e : piece.enchantments().entrySet()) {
            ResourceLocation id = ResourceLocation.m_135820_(e.getKey());
            Enchantment en = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            // An unknown enchantment still shows, as its raw key and level.
            parts.add(en != null ? en.m_44700_(e.getValue()).getString() : e.getKey() + " " + e.getValue());
        }
        return slot.label + " · " + String.join(", ", parts);
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // The list is a layer of its own: while it's up nothing else gets a click,
        // and any click closes it.
        if (effectsOpen) {
            // Closed before the cell search, so a click outside every cell just dismisses the
            // list; the click is consumed either way.
            effectsOpen = false;
            var all = ArmorEffect.values();
            for (int i = 0; i < all.length; i++) {
                int cx = listX + 4 + (i % listCols) * cellW;
                int cy = listY + 4 + (i / listCols) * CELL_H;
                if (Ui.hit(mx, my, cx, cy, cellW, CELL_H)) {
                    save(working.withEffect(all[i]));
                }
            }
            return true;
        }
        // A click outside the panel closes the modal and is not passed on.
        if (!Ui.hit(mx, my, x, y, w, h)) {
            onClose.run();
            return true;
        }
        if (Ui.hit(mx, my, fieldX, fieldY, fieldW, 14)) {
            effectsOpen = true;
            return true;
        }
        if (toggleX >= 0 && Ui.hit(mx, my, toggleX, toggleY, 22, 12)) {
            ArmorStatusMessage s = ClientArmor.status();
            if (s != null) ClientArmor.setEnabled(!s.enabled());
            return true;
        }
        for (ArmorSlot slot : ArmorSlot.values()) {
            int ry = rowsY + slot.ordinal() * ROW_H;
            if (working.get(slot) != null && Ui.hit(mx, my, rowsX + rowsW - 14, ry + 3, 14, 14)) {
                // Clearing one slot also drops the note, which could describe the set as it was
                // before.
                save(working.with(slot, null));
                note = null;
                return true;
            }
        }
        if (Ui.hit(mx, my, useX, useY, useW, 14)) {
            useWorn();
            return true;
        }
        if (working.effect() != ArmorEffect.NONE
                && Minecraft.m_91087_().f_91074_ != null
                && Ui.hit(mx, my, previewX, previewY, previewW, 14)) {
            ArmorPreview.start(working.effect());
            return true;
        }
        if (!working.isEmpty() && Ui.hit(mx, my, clearX, btnY, clearW, 18)) {
            // Only the slots are emptied; the chosen effect is kept.
            save(new ArmorSet(Map.of(), working.effect()));
            note = "The set is cleared: this profile leaves your armor as it is";
            return true;
        }
        if (Ui.hit(mx, my, doneX, btnY, doneW, 18)) {
            onClose.run();
            return true;
        }
        // Clicks on empty panel space are consumed so nothing behind the modal reacts.
        return true;
    }

    /**
     * Fill the set from the armor the player is wearing. A backpack in the chest
     * slot is skipped, leaving that slot as it is.
     */
    private void useWorn() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            note = "Join a world to read what you're wearing";
            return;
        }
        // Starts from empty slots with the current effect, so a slot with nothing worn becomes
        // "leave as is" and does not keep its old piece.
        ArmorSet next = new ArmorSet(Map.of(), working.effect());
        int n = 0;
        boolean backpack = false;
        for (ArmorSlot slot : ArmorSlot.values()) {
            ItemStack stack = player.m_6844_(slot.equipment);
            // A backpack worn in the chest slot isn't armor to switch.
            if (slot == ArmorSlot.CHEST && BackpackAccess.isBackpack(stack)) {
                backpack = true;
                continue;
            }
            ArmorPiece piece = ArmorPiece.of(stack);
            // A null from ArmorPiece.of leaves that slot empty and is not counted.
            if (piece != null) {
                next = next.with(slot, piece);
                n++;
            }
        }
        save(next);
        // n chooses the wording: 0 gives the "not wearing any armor" line, 1 gives "Saved the 1
        // piece", 3 gives "Saved the 3 pieces"; the backpack suffix is added only when the chest
        // was skipped.
        note = n == 0
                ? "You're not wearing any armor, so every slot is “leave as is”"
                : "Saved the " + n + (n == 1 ? " piece" : " pieces") + " you're wearing"
                        + (backpack ? "; your backpack stays in the chest slot" : "");
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes the list first, then the modal; Enter closes the modal.
        if (effectsOpen && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            effectsOpen = false;
        } else if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            onClose.run();
        }
        // Every key is consumed while the modal is open.
        return true;
    }
}
