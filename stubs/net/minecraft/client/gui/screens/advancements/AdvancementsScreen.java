/*
 * Stand-in of Minecraft 1.20.1's AdvancementsScreen, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The advancements screen: here only its title on the darkened game. */
public class AdvancementsScreen extends Screen {
    /** The screen for the player's advancements. */
    public AdvancementsScreen(ClientAdvancements advancements) {
        super(Component.m_237113_("Advancements"));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        var font = f_96541_.f_91062_;
        graphics.m_280614_(font, f_96539_, (f_96543_ - font.m_92852_(f_96539_)) / 2, 20, 0xFFFFFFFF, true);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
