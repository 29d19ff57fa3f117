/*
 * Stand-in of Minecraft 1.20.1's KeyBindsScreen, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens.controls;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The game's Key Binds screen: the list of key mappings and a Done button. After a row's key
 * button is clicked, the next key press (Esc unbinds) or mouse click becomes that mapping's key.
 */
public class KeyBindsScreen extends OptionsSubScreen {
    /** Key code of Esc. */
    private static final int KEY_ESCAPE = 256;

    /** The mapping being rebound, or null. */
    public KeyMapping f_193975_;

    private KeyBindsList keyBindsList;

    /** Opened from the given screen, editing the given options. */
    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.m_237113_("Key Binds"));
    }

    @Override
    protected void m_7856_() {
        keyBindsList = m_142416_(new KeyBindsList(this, f_96541_));
        m_142416_(Button.builder(Component.m_237113_("Done"), button -> m_7379_())
                .m_252794_(f_96543_ / 2 - 100, f_96544_ - 27).m_253046_(200, 20).m_253136_());
    }

    /** While a mapping is being rebound, the clicked mouse button becomes its key. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_193975_ != null) {
            bind(InputConstants.Type.MOUSE.m_84895_(button));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** While a mapping is being rebound, the pressed key becomes its key (Esc unbinds it). */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (f_193975_ != null) {
            if (keyCode == KEY_ESCAPE) {
                bind(InputConstants.f_84822_);
            } else if (keyCode == -1) {
                bind(InputConstants.Type.SCANCODE.m_84895_(scanCode));
            } else {
                bind(InputConstants.Type.KEYSYM.m_84895_(keyCode));
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void bind(InputConstants.Key key) {
        f_96282_.m_92159_(f_193975_, key);
        f_193975_ = null;
        keyBindsList.m_269130_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        var font = f_96541_.f_91062_;
        graphics.m_280614_(font, f_96539_, (f_96543_ - font.m_92852_(f_96539_)) / 2, 12, 0xFFFFFFFF, true);
    }
}
