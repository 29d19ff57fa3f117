/*
 * Stand-in of Minecraft 1.20.1's InputConstants (keys of the keyboard and the mouse), for running
 * the mod here without the game. A key is a type (keyboard key, scancode or mouse button) and a
 * value; each key exists once, so keys can also be compared with ==. Key names round-trip:
 * Type.m_84895_(code).m_84874_() gives e.g. "key.keyboard.left.shift" and m_84851_ reads it back.
 */
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class InputConstants {

    /** The unbound key: keyboard key -1, named "key.keyboard.unknown". */
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    /** getKey: the key of a key event, by its scan code when the key code is unknown (-1). */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }

    /** The key with this name, e.g. "key.keyboard.space" or "key.mouse.left"; throws for an unknown name. */
    public static Key m_84851_(String name) {
        Key known = Key.BY_NAME.get(name);
        if (known != null) {
            return known;
        }
        Integer code = Names.KEYBOARD_CODES.get(name);
        if (code != null) {
            return Type.KEYSYM.m_84895_(code);
        }
        code = Names.MOUSE_CODES.get(name);
        if (code != null) {
            return Type.MOUSE.m_84895_(code);
        }
        for (Type type : Type.values()) {
            String prefix = type.prefix + ".";
            if (name.startsWith(prefix)) {
                try {
                    int value = Integer.parseInt(name.substring(prefix.length()));
                    return type.m_84895_(type == Type.MOUSE ? value - 1 : value);
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** Whether the keyboard key is held down in the window. */
    public static boolean m_84830_(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
    }

    /** The kinds of key: keyboard keys by key code, keyboard keys by scancode, mouse buttons. */
    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        /** Start of the names of this type's keys. */
        private final String prefix;
        /** This type's keys made so far, by value. */
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** The one key of this type with this value. */
        public Key m_84895_(int value) {
            synchronized (keys) {
                return keys.computeIfAbsent(value, v -> new Key(this, v, nameOf(v)));
            }
        }

        /** The name of this type's key with this value. */
        private String nameOf(int value) {
            return switch (this) {
                case KEYSYM -> {
                    String suffix = Names.KEYBOARD.get(value);
                    yield prefix + "." + (suffix != null ? suffix : String.valueOf(value));
                }
                case SCANCODE -> prefix + "." + value;
                case MOUSE -> {
                    String suffix = Names.MOUSE.get(value);
                    yield prefix + "." + (suffix != null ? suffix : String.valueOf(value + 1));
                }
            };
        }
    }

    /** A key: its type, its value (key code, scancode or button) and its name. */
    public static final class Key {

        /** Every key made so far, by name. */
        private static final Map<String, Key> BY_NAME = new HashMap<>();

        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
            synchronized (BY_NAME) {
                BY_NAME.putIfAbsent(name, this);
            }
        }

        /** The key's type. */
        public Type m_84868_() {
            return type;
        }

        /** The key's value: key code, scancode or mouse button. */
        public int m_84873_() {
            return value;
        }

        /** The key's name, e.g. "key.keyboard.a" or "key.mouse.right". */
        public String m_84874_() {
            return name;
        }

        /** The key's name as shown to the player, e.g. "A", "Left Shift", "Right Button". */
        public Component m_84875_() {
            return Component.m_237113_(Names.display(this));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The English names of keys, as the game's key names and its en_us texts give them. */
    private static final class Names {

        /** Keyboard key code -> name after "key.keyboard.". */
        static final Map<Integer, String> KEYBOARD = new HashMap<>();
        /** Full keyboard key name -> key code. */
        static final Map<String, Integer> KEYBOARD_CODES = new HashMap<>();
        /** Mouse button -> name after "key.mouse.". */
        static final Map<Integer, String> MOUSE = Map.of(0, "left", 1, "right", 2, "middle");
        /** Full mouse button name -> button. */
        static final Map<String, Integer> MOUSE_CODES = Map.of(
                "key.mouse.left", 0, "key.mouse.right", 1, "key.mouse.middle", 2);

        static {
            key(GLFW.GLFW_KEY_UNKNOWN, "unknown");
            key(GLFW.GLFW_KEY_SPACE, "space");
            key(GLFW.GLFW_KEY_APOSTROPHE, "apostrophe");
            key(GLFW.GLFW_KEY_COMMA, "comma");
            key(GLFW.GLFW_KEY_MINUS, "minus");
            key(GLFW.GLFW_KEY_PERIOD, "period");
            key(GLFW.GLFW_KEY_SLASH, "slash");
            for (int d = 0; d <= 9; d++) {
                key(GLFW.GLFW_KEY_0 + d, String.valueOf(d));
                key(GLFW.GLFW_KEY_KP_0 + d, "keypad." + d);
            }
            key(GLFW.GLFW_KEY_SEMICOLON, "semicolon");
            key(GLFW.GLFW_KEY_EQUAL, "equal");
            for (int c = GLFW.GLFW_KEY_A; c <= GLFW.GLFW_KEY_Z; c++) {
                key(c, String.valueOf((char) Character.toLowerCase(c)));
            }
            key(GLFW.GLFW_KEY_LEFT_BRACKET, "left.bracket");
            key(GLFW.GLFW_KEY_BACKSLASH, "backslash");
            key(GLFW.GLFW_KEY_RIGHT_BRACKET, "right.bracket");
            key(GLFW.GLFW_KEY_GRAVE_ACCENT, "grave.accent");
            key(GLFW.GLFW_KEY_ESCAPE, "escape");
            key(GLFW.GLFW_KEY_ENTER, "enter");
            key(GLFW.GLFW_KEY_TAB, "tab");
            key(GLFW.GLFW_KEY_BACKSPACE, "backspace");
            key(GLFW.GLFW_KEY_INSERT, "insert");
            key(GLFW.GLFW_KEY_DELETE, "delete");
            key(GLFW.GLFW_KEY_RIGHT, "right");
            key(GLFW.GLFW_KEY_LEFT, "left");
            key(GLFW.GLFW_KEY_DOWN, "down");
            key(GLFW.GLFW_KEY_UP, "up");
            key(GLFW.GLFW_KEY_PAGE_UP, "page.up");
            key(GLFW.GLFW_KEY_PAGE_DOWN, "page.down");
            key(GLFW.GLFW_KEY_HOME, "home");
            key(GLFW.GLFW_KEY_END, "end");
            key(GLFW.GLFW_KEY_CAPS_LOCK, "caps.lock");
            key(GLFW.GLFW_KEY_SCROLL_LOCK, "scroll.lock");
            key(GLFW.GLFW_KEY_NUM_LOCK, "num.lock");
            key(GLFW.GLFW_KEY_PRINT_SCREEN, "print.screen");
            key(GLFW.GLFW_KEY_PAUSE, "pause");
            for (int f = 0; f < 12; f++) {
                key(GLFW.GLFW_KEY_F1 + f, "f" + (f + 1));
            }
            key(GLFW.GLFW_KEY_KP_DECIMAL, "keypad.decimal");
            key(GLFW.GLFW_KEY_KP_DIVIDE, "keypad.divide");
            key(GLFW.GLFW_KEY_KP_MULTIPLY, "keypad.multiply");
            key(GLFW.GLFW_KEY_KP_SUBTRACT, "keypad.subtract");
            key(GLFW.GLFW_KEY_KP_ADD, "keypad.add");
            key(GLFW.GLFW_KEY_KP_ENTER, "keypad.enter");
            key(GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift");
            key(GLFW.GLFW_KEY_LEFT_CONTROL, "left.control");
            key(GLFW.GLFW_KEY_LEFT_ALT, "left.alt");
            key(GLFW.GLFW_KEY_LEFT_SUPER, "left.win");
            key(GLFW.GLFW_KEY_RIGHT_SHIFT, "right.shift");
            key(GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control");
            key(GLFW.GLFW_KEY_RIGHT_ALT, "right.alt");
            key(GLFW.GLFW_KEY_RIGHT_SUPER, "right.win");
        }

        private static void key(int code, String suffix) {
            KEYBOARD.put(code, suffix);
            KEYBOARD_CODES.put("key.keyboard." + suffix, code);
        }

        /** What the player sees for a key. */
        static String display(Key key) {
            int v = key.m_84873_();
            switch (key.m_84868_()) {
                case MOUSE -> {
                    String suffix = MOUSE.get(v);
                    return suffix != null ? capitalize(suffix) + " Button" : "Button " + (v + 1);
                }
                case SCANCODE -> {
                    return "Scancode " + v;
                }
                default -> {
                    // Printable keys show their character, as the keyboard layout names them.
                    if (v >= GLFW.GLFW_KEY_APOSTROPHE && v <= GLFW.GLFW_KEY_GRAVE_ACCENT && KEYBOARD.containsKey(v)) {
                        return String.valueOf((char) v);
                    }
                    String suffix = KEYBOARD.get(v);
                    if (suffix == null) {
                        return key.m_84874_();
                    }
                    if (v == GLFW.GLFW_KEY_UNKNOWN) {
                        return "Not Bound";
                    }
                    if (v >= GLFW.GLFW_KEY_RIGHT && v <= GLFW.GLFW_KEY_UP) {
                        return capitalize(suffix) + " Arrow";
                    }
                    StringBuilder sb = new StringBuilder();
                    for (String part : suffix.split("\\.")) {
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(part.matches("f\\d+") ? part.toUpperCase(Locale.ROOT) : capitalize(part));
                    }
                    return sb.toString();
                }
            }
        }

        private static String capitalize(String s) {
            return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
        }
    }
}
