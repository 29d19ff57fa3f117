/*
 * Stand-in of Minecraft Forge's InputEvent, for running the mod here without the game.
 */
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Raw keyboard and mouse input on the client, posted on the game bus. */
public class InputEvent extends Event {

    /** A key was pressed, repeated or released (GLFW codes). Not cancelable. */
    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;
        private final int modifiers;

        /** A key event with GLFW key code, scancode, action and modifier bits. */
        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
            this.modifiers = modifiers;
        }

        /** The GLFW key code, or -1 for none. */
        public int getKey() {
            return key;
        }

        /** The platform scancode. */
        public int getScanCode() {
            return scanCode;
        }

        /** GLFW_PRESS, GLFW_RELEASE or GLFW_REPEAT. */
        public int getAction() {
            return action;
        }

        /** The GLFW modifier bits held. */
        public int getModifiers() {
            return modifiers;
        }
    }

    /** A mouse button was pressed or released. */
    public static class MouseButton extends InputEvent {
        private final int button;
        private final int action;
        private final int modifiers;

        /** A mouse button event with GLFW button, action and modifier bits. */
        public MouseButton(int button, int action, int modifiers) {
            this.button = button;
            this.action = action;
            this.modifiers = modifiers;
        }

        /** The GLFW mouse button (0 left, 1 right, 2 middle...). */
        public int getButton() {
            return button;
        }

        /** GLFW_PRESS or GLFW_RELEASE. */
        public int getAction() {
            return action;
        }

        /** The GLFW modifier bits held. */
        public int getModifiers() {
            return modifiers;
        }

        /** Before the game handles the button; canceling stops the game from handling it. */
        @Cancelable
        public static class Pre extends MouseButton {
            /** A Pre event for that button. */
            public Pre(int button, int action, int modifiers) {
                super(button, action, modifiers);
            }
        }

        /** After the game handled the button. */
        public static class Post extends MouseButton {
            /** A Post event for that button. */
            public Post(int button, int action, int modifiers) {
                super(button, action, modifiers);
            }
        }
    }

    /** The mouse wheel turned with no screen open; canceling stops the game from using it. */
    @Cancelable
    public static class MouseScrollingEvent extends InputEvent {
        private final double scrollDelta;

        /** A wheel event; positive is up (away from the player). */
        public MouseScrollingEvent(double scrollDelta) {
            this.scrollDelta = scrollDelta;
        }

        /** How far the wheel turned; positive is up. */
        public double getScrollDelta() {
            return scrollDelta;
        }
    }
}
