/*
 * Stand-in of Minecraft Forge's KeyConflictContext, for running the mod here without the game.
 * UNIVERSAL is always active and conflicts with every context; GUI is active while a screen is
 * open; IN_GAME while none is. GUI and IN_GAME conflict only with themselves.
 */
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Active everywhere; the default context of a key mapping. */
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return true;
        }
    },
    /** Active while a screen is open. */
    GUI {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.m_91087_();
            return mc != null && mc.f_91080_ != null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    },
    /** Active while no screen is open. */
    IN_GAME {
        @Override
        public boolean isActive() {
            return !GUI.isActive();
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
            return this == other;
        }
    }
}
