/*
 * Shows a searchable grid of item icons and, on a click, writes that item's registry id to the
 * profile, saves the config and closes. The constructor builds allOptions once: inventory items
 * first, then a fixed item list, then every registered item, each id kept only at its first
 * appearance. updateFilter derives filteredOptions from the typed text. render recomputes modal
 * bounds, column count and cell size each frame, and mouseClicked reuses those fields through
 * gridX, gridY and gridH, so clicks map onto cells as last drawn. Escape or a click outside calls
 * onClose with the profile unchanged.
 */
package dev.keyflow.client.gui.widget;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.client.gui.theme.Motion;
import dev.keyflow.client.gui.theme.Theme;
import dev.keyflow.client.gui.theme.Ui;
import dev.keyflow.config.ConfigSerializer;
import dev.keyflow.profile.Profile;
import dev.keyflow.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/** Item-icon picker that lists the items in the player's inventory first. */
public final class ProfileIconPickerModal {

    private final Profile profile;
    private final ProfileManager profileManager;
    private final Runnable onClose;

    /**
     * inInventory is true only for entries from the inventory pass, and render marks them with a
     * corner dot.
     */
    public record IconOption(String registryId, String displayName, ItemStack stack, boolean inInventory) {}

    /**
     * Limited to 30 characters by charTyped and edited only at its end.
     */
    private final StringBuilder searchFilter = new StringBuilder();
    private final List<IconOption> allOptions = new ArrayList<>();
    private final List<IconOption> filteredOptions = new ArrayList<>();

    // Modal geometry and scroll
    private int modalX, modalY, modalW, modalH;
    /**
     * Reset to 0 whenever the filter changes and clamped to the grid's height in render.
     */
    private int scrollOffset = 0;
    private static final int COLS = 7;
    private static final int CELL_SIZE = 32;
    private static final int HDR_H = 50;
    private static final int FTR_H = 26;

    public ProfileIconPickerModal(Profile profile, ProfileManager profileManager, Runnable onClose) {
        this.profile = Objects.requireNonNull(profile);
        this.profileManager = Objects.requireNonNull(profileManager);
        this.onClose = Objects.requireNonNull(onClose);
        // Options must be built before filtering, so the grid is already populated at first
        // render.
        buildOptions();
        updateFilter();
    }

    private void buildOptions() {
        allOptions.clear();
        Minecraft mc = Minecraft.m_91087_();
        // Holds ids already added, so the first pass that meets an item wins: an inventory item
        // keeps its inventory stack and flag and is not added again by the later passes.
        Set<String> seen = new HashSet<>();

        // inventory first so its items lead the grid.
        if (mc.f_91074_ != null) {
            for (int i = 0; i < mc.f_91074_.m_150109_().m_6643_(); i++) {
                ItemStack stack = mc.f_91074_.m_150109_().m_8020_(i);
                if (!stack.m_41619_()) {
                    ResourceLocation rl = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    if (rl != null) {
                        String id = rl.toString();
                        if (seen.add(id)) {
                            allOptions.add(new IconOption(id, stack.m_41786_().getString(), stack.m_41777_(), true));
                        }
                    }
                }
            }
        }

        // Added after the inventory and before the full registry, so these items lead the
        // non-inventory part of the grid.
        Item[] popular = {
                Items.f_42388_, Items.f_42393_, Items.f_42411_,
                Items.f_42717_, Items.f_42713_, Items.f_42740_,
                Items.f_42391_, Items.f_42390_, Items.f_42395_, Items.f_42741_,
                Items.f_42450_, Items.f_42690_, Items.f_42522_,
                Items.f_42524_, Items.f_42589_, Items.f_42747_,
                Items.f_42686_, Items.f_42451_, Items.f_42545_,
                Items.f_42584_, Items.f_42436_, Items.f_42612_
        };
        for (Item item : popular) {
            ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
            if (rl != null) {
                String id = rl.toString();
                if (seen.add(id)) {
                    ItemStack stack = new ItemStack(item);
                    allOptions.add(new IconOption(id, stack.m_41786_().getString(), stack, false));
                }
            }
        }

        // Any Throwable during the registry pass is logged, and the options gathered before it
        // remain usable.
        try {
            for (Item item : ForgeRegistries.ITEMS) {
                // The item compared against here is never offered.
                if (item == Items.f_41852_) continue;
                ResourceLocation rl = ForgeRegistries.ITEMS.getKey(item);
                if (rl != null) {
                    String id = rl.toString();
                    if (seen.add(id)) {
                        ItemStack stack = new ItemStack(item);
                        allOptions.add(new IconOption(id, stack.m_41786_().getString(), stack, false));
                    }
                }
            }
        } catch (Throwable t) {
            KeyFlowMod.LOGGER.warn("[OmniKey] Listing items for the profile icon picker stopped early", t);
        }

    }

    private void updateFilter() {
        filteredOptions.clear();
        // The query is trimmed and lower-cased with Locale.ROOT; empty shows everything, otherwise
        // an option matches when its display name or registry id contains the query.
        String query = searchFilter.toString().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) filteredOptions.addAll(allOptions);
        else for (IconOption opt : allOptions) {
            if (opt.displayName().toLowerCase(Locale.ROOT).contains(query)
                    || opt.registryId().toLowerCase(Locale.ROOT).contains(query)) {
                filteredOptions.add(opt);
            }
        }
        scrollOffset = 0;
    }

    // Grid geometry, computed in render so it tracks the (responsive) modal.
    private int cols = COLS, cell = 26;

    private int gridY() { return modalY + HDR_H; }
    private int gridH() { return modalH - HDR_H - FTR_H; }
    /**
     * Centres the columns within the 20 px inner margin: modalW 260 gives 9 columns of 26 (234
     * px), and the 6 px left over puts the grid at modalX + 13.
     */
    private int gridX() { return modalX + 10 + (modalW - 20 - cols * cell) / 2; }

    // Rendering

    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        int sw = mc.m_91268_().m_85445_();
        int sh = mc.m_91268_().m_85446_();
        // The modal is at most 260 by 260 and keeps 8 px each side on small screens.
        modalW = Math.min(260, sw - 16);
        modalH = Math.min(260, sh - 16);
        modalX = (sw - modalW) / 2;
        modalY = (sh - modalH) / 2;
        cell = 26;
        // At least three columns, whatever the width.
        cols = Math.max(3, (modalW - 20) / cell);

        Ui.scrim(gfx, sw, sh);
        Ui.beginOpen(gfx, "icons", sw / 2f, sh / 2f);
        Ui.window(gfx, modalX, modalY, modalW, modalH);

        Ui.textFit(gfx, "Icon for " + profile.getDisplayName(), modalX + 12, modalY + 10, modalW - 24, 0xFFE8ECF4, true);

        // Search field
        int sx = modalX + 10, sy = modalY + 24, fieldW = modalW - 20, fieldH = 18;
        Ui.field(gfx, sx, sy, fieldW, fieldH, true);
        Ui.icon(gfx, Ui.Icon.SEARCH, sx + 6, sy + 5, 8, Theme.TEXT_ACCENT);
        // The text cursor is shown for alternating 500 ms periods.
        boolean blink = (System.currentTimeMillis() / 500) % 2 == 0;
        if (searchFilter.length() == 0) {
            Ui.text(gfx, "Search items (your inventory comes first)", sx + 19, sy + 5, 0xFF8A92A3);
        } else {
            String shown = Ui.fit(searchFilter.toString(), fieldW - 30, false);
            Ui.text(gfx, shown, sx + 19, sy + 5, -1);
            if (blink) Ui.roundRect(gfx, sx + 20 + Ui.width(shown), sy + 4, 1, 10, 0, 0xFF4F8BFF);
        }

        int gridY = gridY(), gridH = gridH();
        int startX = gridX();
        // Rows round up: 20 options in 9 columns make 3 rows (78 px), under the 184 px grid of a
        // 260-high modal, so maxScroll is 0.
        int totalRows = (int) Math.ceil((double) filteredOptions.size() / cols);
        int maxScroll = Math.max(0, totalRows * cell - gridH);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        IconOption hoveredOption = null;
        gfx.m_280588_(modalX + 4, gridY, modalX + modalW - 4, gridY + gridH);
        for (int i = 0; i < filteredOptions.size(); i++) {
            int cx = startX + (i % cols) * cell;
            int cy = gridY + (i / cols) * cell - scrollOffset;
            // Cells lying wholly above or below the grid band are skipped but keep their index
            // position.
            if (cy + cell < gridY || cy > gridY + gridH) continue;
            IconOption opt = filteredOptions.get(i);
            boolean isSelected = opt.registryId().equals(profile.getIconItem());
            // Hover also requires the mouse inside the grid band, so hidden parts of partly
            // scrolled cells do not count.
            boolean isHovered = Ui.hit(mouseX, mouseY, cx, cy, cell - 3, cell - 3)
                    && mouseY >= gridY && mouseY < gridY + gridH;
            if (isHovered) hoveredOption = opt;

            float t = Motion.hover("icons#" + opt.registryId(), isHovered);
            Ui.glass(gfx, cx, cy, cell - 3, cell - 3, 5,
                    isSelected ? 0x4D4F8BFF : Ui.lerp(0x0AFFFFFF, 0x16FFFFFF, t),
                    isSelected ? 0xFF6FA0FF : 0x14FFFFFF);
            // Inventory marker, small corner dot
            if (opt.inInventory() && !isSelected) {
                Ui.roundRect(gfx, cx + cell - 8, cy + 2, 3, 3, 1.5f, 0xFF4F8BFF);
            }
            // The 16 px icon is centred in the cell's 23 px square, an inset of 3 px each way.
            gfx.m_280480_(opt.stack(), cx + (cell - 3 - 16) / 2, cy + (cell - 3 - 16) / 2);
        }
        gfx.m_280618_();

        int fy = modalY + modalH - FTR_H;
        Ui.divider(gfx, modalX + 10, fy, modalW - 20);
        if (hoveredOption != null) {
            String label = hoveredOption.displayName()
                    + (hoveredOption.inInventory() ? "  · in your inventory" : "");
            Ui.textFit(gfx, label, modalX + 12, fy + 9, modalW - 24, 0xFFE8ECF4, false);
        } else {
            Ui.text(gfx, "Click an item to use it · Esc to close", modalX + 12, fy + 9, 0xFF8A92A3);
        }
        Ui.endOpen(gfx);
    }

    // Input

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!Ui.hit(mouseX, mouseY, modalX, modalY, modalW, modalH)) {
            onClose.run();
            return true;
        }
        int gridY = gridY(), gridH = gridH();
        int startX = gridX();
        // Only clicks inside the grid band test cells, matching the hover rule, so a cell's hidden
        // part cannot be picked.
        if (mouseY >= gridY && mouseY < gridY + gridH) {
            for (int i = 0; i < filteredOptions.size(); i++) {
                int cx = startX + (i % cols) * cell;
                int cy = gridY + (i / cols) * cell - scrollOffset;
                if (Ui.hit(mouseX, mouseY, cx, cy, cell - 3, cell - 3)) {
                    // Setting, saving and closing happen together, so a picked icon is stored
                    // before the modal goes away.
                    profile.setIconItem(filteredOptions.get(i).registryId());
                    ConfigSerializer.save(profileManager);
                    onClose.run();
                    return true;
                }
            }
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // 24 px per unit of delta; the result is clamped at the next render.
        scrollOffset -= (int) (delta * 24);
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { onClose.run(); return true; }
        // Backspace removes the last search character, refilters and resets scroll; other unhandled
        // keys return false so the caller may use them.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (searchFilter.length() > 0) { searchFilter.deleteCharAt(searchFilter.length() - 1); updateFilter(); }
            return true;
        }
        return false;
    }

    public boolean charTyped(char ch, int modifiers) {
        // Accepts characters from 32 up, except 127, while the query is under 30 long.
        if (ch >= 32 && ch != 127 && searchFilter.length() < 30) {
            searchFilter.append(ch);
            updateFilter();
            return true;
        }
        return false;
    }
}
