/*
 * Stand-in of Minecraft 1.20.1's InventoryScreen, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's inventory screen: a grid of the inventory's slots with their items. */
public class InventoryScreen extends Screen {
    private static final int SLOT = 18;
    private static final int COLUMNS = 9;

    private final Player player;

    /** The inventory of the given player. */
    public InventoryScreen(Player player) {
        super(Component.m_237113_("Inventory"));
        this.player = player;
    }

    /** renderEntityInInventoryFollowsMouse: the entity model is a grey box standing at x, y. */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
                                 Player entity) {
        graphics.m_280509_(x - scale / 3, y - scale * 2, x + scale / 3, y, 0xFF8B8B8B);
    }

    /** isPauseScreen: a container screen leaves the world running. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - COLUMNS * SLOT) / 2;
        int top = (f_96544_ - 4 * SLOT) / 2;
        graphics.m_280509_(left - 7, top - 18, left + COLUMNS * SLOT + 7, top + 4 * SLOT + 7, 0xFFC6C6C6);
        graphics.m_280614_(f_96541_.f_91062_, f_96539_, left, top - 12, 0xFF404040, false);
        int index = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Hotbar (slots 0-8) on the bottom row, the rest above it, as in the game.
            int row = index < COLUMNS ? 3 : index / COLUMNS - 1;
            int x = left + (index % COLUMNS) * SLOT;
            int y = top + row * SLOT + (index < COLUMNS ? 4 : 0);
            graphics.m_280509_(x, y, x + SLOT - 1, y + SLOT - 1, 0xFF8B8B8B);
            graphics.m_280480_(stack, x, y);
            index++;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
