/*
 * Stand-in of GLFW (LWJGL's org.lwjgl.glfw.GLFW), the game's window and keyboard library, for
 * running the mod here without the game. The constants carry GLFW's real values. There is no
 * device: the keys and mouse buttons held down are kept here, and the input side of the
 * stand-in updates them through setKeyDown and setMouseButtonDown.
 */
package org.lwjgl.glfw;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GLFW {

    /** Key or button released. */
    public static final int GLFW_RELEASE = 0;
    /** Key or button pressed. */
    public static final int GLFW_PRESS = 1;
    /** Key held until it repeats. */
    public static final int GLFW_REPEAT = 2;

    /** A key GLFW does not know. */
    public static final int GLFW_KEY_UNKNOWN = -1;
    public static final int GLFW_KEY_SPACE = 32;
    public static final int GLFW_KEY_APOSTROPHE = 39;
    public static final int GLFW_KEY_COMMA = 44;
    public static final int GLFW_KEY_MINUS = 45;
    public static final int GLFW_KEY_PERIOD = 46;
    public static final int GLFW_KEY_SLASH = 47;
    public static final int GLFW_KEY_0 = 48;
    public static final int GLFW_KEY_1 = 49;
    public static final int GLFW_KEY_2 = 50;
    public static final int GLFW_KEY_3 = 51;
    public static final int GLFW_KEY_4 = 52;
    public static final int GLFW_KEY_5 = 53;
    public static final int GLFW_KEY_6 = 54;
    public static final int GLFW_KEY_7 = 55;
    public static final int GLFW_KEY_8 = 56;
    public static final int GLFW_KEY_9 = 57;
    public static final int GLFW_KEY_SEMICOLON = 59;
    public static final int GLFW_KEY_EQUAL = 61;
    public static final int GLFW_KEY_A = 65;
    public static final int GLFW_KEY_B = 66;
    public static final int GLFW_KEY_C = 67;
    public static final int GLFW_KEY_D = 68;
    public static final int GLFW_KEY_E = 69;
    public static final int GLFW_KEY_F = 70;
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_H = 72;
    public static final int GLFW_KEY_I = 73;
    public static final int GLFW_KEY_J = 74;
    public static final int GLFW_KEY_K = 75;
    public static final int GLFW_KEY_L = 76;
    public static final int GLFW_KEY_M = 77;
    public static final int GLFW_KEY_N = 78;
    public static final int GLFW_KEY_O = 79;
    public static final int GLFW_KEY_P = 80;
    public static final int GLFW_KEY_Q = 81;
    public static final int GLFW_KEY_R = 82;
    public static final int GLFW_KEY_S = 83;
    public static final int GLFW_KEY_T = 84;
    public static final int GLFW_KEY_U = 85;
    public static final int GLFW_KEY_V = 86;
    public static final int GLFW_KEY_W = 87;
    public static final int GLFW_KEY_X = 88;
    public static final int GLFW_KEY_Y = 89;
    public static final int GLFW_KEY_Z = 90;
    public static final int GLFW_KEY_LEFT_BRACKET = 91;
    public static final int GLFW_KEY_BACKSLASH = 92;
    public static final int GLFW_KEY_RIGHT_BRACKET = 93;
    public static final int GLFW_KEY_GRAVE_ACCENT = 96;
    public static final int GLFW_KEY_ESCAPE = 256;
    public static final int GLFW_KEY_ENTER = 257;
    public static final int GLFW_KEY_TAB = 258;
    public static final int GLFW_KEY_BACKSPACE = 259;
    public static final int GLFW_KEY_INSERT = 260;
    public static final int GLFW_KEY_DELETE = 261;
    public static final int GLFW_KEY_RIGHT = 262;
    public static final int GLFW_KEY_LEFT = 263;
    public static final int GLFW_KEY_DOWN = 264;
    public static final int GLFW_KEY_UP = 265;
    public static final int GLFW_KEY_PAGE_UP = 266;
    public static final int GLFW_KEY_PAGE_DOWN = 267;
    public static final int GLFW_KEY_HOME = 268;
    public static final int GLFW_KEY_END = 269;
    public static final int GLFW_KEY_CAPS_LOCK = 280;
    public static final int GLFW_KEY_SCROLL_LOCK = 281;
    public static final int GLFW_KEY_NUM_LOCK = 282;
    public static final int GLFW_KEY_PRINT_SCREEN = 283;
    public static final int GLFW_KEY_PAUSE = 284;
    public static final int GLFW_KEY_F1 = 290;
    public static final int GLFW_KEY_F2 = 291;
    public static final int GLFW_KEY_F3 = 292;
    public static final int GLFW_KEY_F4 = 293;
    public static final int GLFW_KEY_F5 = 294;
    public static final int GLFW_KEY_F6 = 295;
    public static final int GLFW_KEY_F7 = 296;
    public static final int GLFW_KEY_F8 = 297;
    public static final int GLFW_KEY_F9 = 298;
    public static final int GLFW_KEY_F10 = 299;
    public static final int GLFW_KEY_F11 = 300;
    public static final int GLFW_KEY_F12 = 301;
    public static final int GLFW_KEY_KP_0 = 320;
    public static final int GLFW_KEY_KP_1 = 321;
    public static final int GLFW_KEY_KP_2 = 322;
    public static final int GLFW_KEY_KP_3 = 323;
    public static final int GLFW_KEY_KP_4 = 324;
    public static final int GLFW_KEY_KP_5 = 325;
    public static final int GLFW_KEY_KP_6 = 326;
    public static final int GLFW_KEY_KP_7 = 327;
    public static final int GLFW_KEY_KP_8 = 328;
    public static final int GLFW_KEY_KP_9 = 329;
    public static final int GLFW_KEY_KP_DECIMAL = 330;
    public static final int GLFW_KEY_KP_DIVIDE = 331;
    public static final int GLFW_KEY_KP_MULTIPLY = 332;
    public static final int GLFW_KEY_KP_SUBTRACT = 333;
    public static final int GLFW_KEY_KP_ADD = 334;
    public static final int GLFW_KEY_KP_ENTER = 335;
    public static final int GLFW_KEY_LEFT_SHIFT = 340;
    public static final int GLFW_KEY_LEFT_CONTROL = 341;
    public static final int GLFW_KEY_LEFT_ALT = 342;
    public static final int GLFW_KEY_LEFT_SUPER = 343;
    public static final int GLFW_KEY_RIGHT_SHIFT = 344;
    public static final int GLFW_KEY_RIGHT_CONTROL = 345;
    public static final int GLFW_KEY_RIGHT_ALT = 346;
    public static final int GLFW_KEY_RIGHT_SUPER = 347;
    /** The highest key code (GLFW_KEY_MENU). */
    public static final int GLFW_KEY_LAST = 348;

    /** Modifier bit: a Shift key is held. */
    public static final int GLFW_MOD_SHIFT = 0x0001;
    /** Modifier bit: a Control key is held. */
    public static final int GLFW_MOD_CONTROL = 0x0002;
    /** Modifier bit: an Alt key is held. */
    public static final int GLFW_MOD_ALT = 0x0004;

    /** Left mouse button. */
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    /** Right mouse button. */
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;

    /** Input mode: the cursor's mode. */
    public static final int GLFW_CURSOR = 0x00033001;
    /** Cursor mode: visible. */
    public static final int GLFW_CURSOR_NORMAL = 0x00034001;
    /** Cursor mode: hidden over the window. */
    public static final int GLFW_CURSOR_HIDDEN = 0x00034002;

    /** Keyboard keys held down. */
    private static final Set<Integer> KEYS_DOWN = new HashSet<>();
    /** Mouse buttons held down. */
    private static final Set<Integer> BUTTONS_DOWN = new HashSet<>();
    /** Input modes set on the window, by mode. */
    private static final Map<Integer, Integer> INPUT_MODES = new HashMap<>();

    private GLFW() {
    }

    /** GLFW_PRESS when the key is held down, otherwise GLFW_RELEASE. */
    public static synchronized int glfwGetKey(long window, int key) {
        return KEYS_DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** GLFW_PRESS when the mouse button is held down, otherwise GLFW_RELEASE. */
    public static synchronized int glfwGetMouseButton(long window, int button) {
        return BUTTONS_DOWN.contains(button) ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** The key's scancode; here a key's scancode is its key code, and -1 for no key. */
    public static int glfwGetKeyScancode(int key) {
        return key >= GLFW_KEY_SPACE && key <= GLFW_KEY_LAST ? key : -1;
    }

    /** Sets an input mode of the window, e.g. GLFW_CURSOR to GLFW_CURSOR_HIDDEN. */
    public static synchronized void glfwSetInputMode(long window, int mode, int value) {
        INPUT_MODES.put(mode, value);
    }

    /** An input mode of the window; the cursor starts as GLFW_CURSOR_NORMAL. */
    public static synchronized int glfwGetInputMode(long window, int mode) {
        return INPUT_MODES.getOrDefault(mode, mode == GLFW_CURSOR ? GLFW_CURSOR_NORMAL : 0);
    }

    /** Stand-in only: the input side records a key going down or up. */
    public static synchronized void setKeyDown(int key, boolean down) {
        if (down) {
            KEYS_DOWN.add(key);
        } else {
            KEYS_DOWN.remove(key);
        }
    }

    /** Stand-in only: the input side records a mouse button going down or up. */
    public static synchronized void setMouseButtonDown(int button, boolean down) {
        if (down) {
            BUTTONS_DOWN.add(button);
        } else {
            BUTTONS_DOWN.remove(button);
        }
    }
}
