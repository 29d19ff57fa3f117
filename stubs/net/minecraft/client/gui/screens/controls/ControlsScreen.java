/*
 * Stand-in of Minecraft 1.20.1's ControlsScreen, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The game's Controls screen: a "Key Binds..." button opening {@link KeyBindsScreen}, and Done. */
public class ControlsScreen extends OptionsSubScreen {

    /** Opened from the given screen (null: from the game), editing the given options. */
    public ControlsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.m_237113_("Controls"));
    }

    @Override
    protected void m_7856_() {
        m_142416_(Button.builder(Component.m_237113_("Key Binds..."),
                        button -> f_96541_.m_91152_(new KeyBindsScreen(this, f_96282_)))
                .m_252794_(f_96543_ / 2 - 155, f_96544_ / 6).m_253046_(150, 20).m_253136_());
        m_142416_(Button.builder(Component.m_237113_("Done"), button -> m_7379_())
                .m_252794_(f_96543_ / 2 - 100, f_96544_ / 6 + 144).m_253046_(200, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        var font = f_96541_.f_91062_;
        graphics.m_280614_(font, f_96539_, (f_96543_ - font.m_92852_(f_96539_)) / 2, 15, 0xFFFFFFFF, true);
    }
}
