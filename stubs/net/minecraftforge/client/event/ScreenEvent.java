/*
 * Stand-in of Minecraft Forge's ScreenEvent, for running the mod here without the game.
 */
package net.minecraftforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** An event about a screen, posted on the game bus. */
public class ScreenEvent extends Event {
    private final Screen screen;

    /** An event about that screen. */
    public ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    /** The screen the event is about. */
    public Screen getScreen() {
        return screen;
    }

    /** A screen's init. */
    public static class Init extends ScreenEvent {
        /** An init event for that screen. */
        public Init(Screen screen) {
            super(screen);
        }

        /** After the screen's init has run (its widgets exist). */
        public static class Post extends Init {
            /** A Post event for that screen. */
            public Post(Screen screen) {
                super(screen);
            }
        }
    }

    /** The screen is being closed or replaced. */
    public static class Closing extends ScreenEvent {
        /** A closing event for that screen. */
        public Closing(Screen screen) {
            super(screen);
        }
    }

    /** A key was released while the screen is open. */
    public static class KeyReleased extends ScreenEvent {
        /** A key release on that screen. */
        public KeyReleased(Screen screen) {
            super(screen);
        }

        /** Before the screen handles the release; canceling stops the screen from seeing it. */
        @Cancelable
        public static class Pre extends KeyReleased {
            /** A Pre event for that screen. */
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    /** A mouse button was pressed while the screen is open. */
    public static class MouseButtonPressed extends ScreenEvent {
        /** A mouse press on that screen. */
        public MouseButtonPressed(Screen screen) {
            super(screen);
        }

        /** After the screen handled the press. */
        public static class Post extends MouseButtonPressed {
            /** A Post event for that screen. */
            public Post(Screen screen) {
                super(screen);
            }
        }
    }
}
