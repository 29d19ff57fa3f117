/*
 * Stand-in of Minecraft 1.20.1's KeyMapping (with what Forge adds to it), for running the mod here
 * without the game. A mapping has a name, a category, a default and a current key and modifier,
 * a down state and a count of clicks not yet consumed. All mappings are kept by name, and the
 * lookup f_90810_ files them by key: the input side calls set and click with the key pressed,
 * which reach every mapping on that key.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraftforge.client.extensions.IForgeKeyMapping;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyMappingLookup;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements IForgeKeyMapping {

    /** Every mapping made, by name. */
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    /** The mappings by key. */
    private static final KeyMappingLookup f_90810_ = new KeyMappingLookup();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final IKeyConflictContext keyConflictContext;
    private InputConstants.Key key;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    /** A keyboard mapping active everywhere, e.g. ("key.omnikey.open_settings", GLFW_KEY_K, "key.categories.omnikey"). */
    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    /** A mapping of this context on a key of this type. */
    public KeyMapping(String name, IKeyConflictContext keyConflictContext, InputConstants.Type type, int keyCode,
                      String category) {
        this.name = name;
        this.category = category;
        this.keyConflictContext = keyConflictContext;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        synchronized (KeyMapping.class) {
            ALL.put(name, this);
            f_90810_.put(key, this);
        }
    }

    /** Adds one click to every mapping on the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping km : f_90810_.getAll(key)) {
            ++km.clickCount;
        }
    }

    /** Sets every mapping on the key down or up. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping km : f_90810_.getAll(key)) {
            km.m_7249_(held);
        }
    }

    /** Files every mapping again under its current key (after keys changed). */
    public static synchronized void m_90854_() {
        f_90810_.clear();
        for (KeyMapping km : ALL.values()) {
            f_90810_.put(km.key, km);
        }
    }

    /** Whether the mapping is held down. */
    public boolean m_90857_() {
        return isDown;
    }

    /** Sets the mapping down or up. */
    public void m_7249_(boolean value) {
        this.isDown = value;
    }

    /** Takes one pending click: true if there was one. */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        --clickCount;
        return true;
    }

    /** The mapping's name, e.g. "key.jump". */
    public String m_90860_() {
        return name;
    }

    /** The mapping's category, e.g. "key.categories.movement". */
    public String m_90858_() {
        return category;
    }

    /** The key the mapping has by default. */
    public InputConstants.Key m_90861_() {
        return defaultKey;
    }

    /** Whether the mapping has no key. */
    public boolean m_90862_() {
        return key.equals(InputConstants.f_84822_);
    }

    /** The key (with its modifier) as the player sees it, e.g. "CTRL + K". */
    public Component m_90863_() {
        return keyModifier.getCombinedName(key, key::m_84875_);
    }

    /** Binds the mapping to this key; m_90854_ then files it under it. */
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** Whether the keyboard key (by key code, or by scancode for code -1) is this mapping's key. */
    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.f_84822_.m_84873_()) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scanCode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keyCode;
    }

    /** Whether the mouse button is this mapping's key. */
    public boolean matchesMouse(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    @Override
    public InputConstants.Key getKey() {
        return key;
    }

    @Override
    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    @Override
    public KeyModifier getDefaultKeyModifier() {
        return KeyModifier.NONE;
    }

    @Override
    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    @Override
    public void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key keyCode) {
        synchronized (KeyMapping.class) {
            f_90810_.remove(this);
            this.keyModifier = keyModifier;
            this.key = keyCode;
            f_90810_.put(keyCode, this);
        }
    }
}
