/*
 * Stand-in of Minecraft 1.20.1's OptionsSubScreen, for running the mod here without the game.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/** A screen of the game's options: closing returns to the screen it was opened from, and saves. */
public class OptionsSubScreen extends Screen {
    /** The screen this one was opened from (null: the game). */
    protected final Screen f_96281_;
    /** The options being edited. */
    protected final Options f_96282_;

    /** Opened from {@code lastScreen}, editing {@code options}, with this title. */
    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.f_96281_ = lastScreen;
        this.f_96282_ = options;
    }

    /** onClose: back to the screen this one was opened from. */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(f_96281_);
    }

    /** removed: saves the options. */
    @Override
    public void m_7861_() {
        f_96282_.m_92169_();
    }
}
