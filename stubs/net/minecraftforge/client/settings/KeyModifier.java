/*
 * Stand-in of Minecraft Forge's KeyModifier, for running the mod here without the game.
 * A key mapping may need Ctrl, Shift or Alt held with its key; NONE needs nothing.
 */
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public enum KeyModifier {
    /** Either Control key. */
    CONTROL("CTRL", GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    /** Either Shift key. */
    SHIFT("SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    /** Either Alt key. */
    ALT("ALT", GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    /** No modifier. */
    NONE("", GLFW.GLFW_KEY_UNKNOWN, GLFW.GLFW_KEY_UNKNOWN);

    /** The label put before the key's name, e.g. "CTRL" in "CTRL + K". */
    private final String label;
    private final int leftKey;
    private final int rightKey;

    KeyModifier(String label, int leftKey, int rightKey) {
        this.label = label;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
    }

    /** The modifier with this enum name; NONE for null or an unknown name. */
    public static KeyModifier valueFromString(String stringValue) {
        try {
            return valueOf(stringValue);
        } catch (NullPointerException | IllegalArgumentException e) {
            return NONE;
        }
    }

    /** Whether this modifier's keys are held (NONE always is). */
    public boolean isActive(IKeyConflictContext conflictContext) {
        if (this == NONE) {
            return true;
        }
        return InputConstants.m_84830_(0L, leftKey) || InputConstants.m_84830_(0L, rightKey);
    }

    /** The key's name with this modifier before it, e.g. "CTRL + K"; just the name for NONE. */
    public Component getCombinedName(InputConstants.Key key, Supplier<Component> defaultLogic) {
        Component keyName = defaultLogic.get();
        return this == NONE ? keyName : Component.m_237113_(label + " + " + keyName.getString());
    }
}
