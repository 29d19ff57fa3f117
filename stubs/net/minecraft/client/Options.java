/*
 * Stand-in of Minecraft 1.20.1's Options (the game's settings, options.txt), for running the mod
 * here without the game. It holds the game's own key mappings in f_92059_ (mods' mappings are
 * appended there when they are registered), whether the HUD is hidden or the debug screen shown,
 * and the camera. options.txt in the game folder keeps each mapping's key as a line
 * "key_<mapping name>:<key name>", followed by ":<MODIFIER>" when the key needs a modifier.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

public class Options {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Every key mapping: the game's own, then those mods registered. */
    public KeyMapping[] f_92059_;
    /** Whether the HUD is hidden. */
    public boolean f_92062_;
    /** Whether the debug screen is shown. */
    public boolean f_92063_;

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final File optionsFile;

    /** The game's settings kept in gameDirectory/options.txt, read from it if it is there. */
    public Options(File gameDirectory) {
        this.optionsFile = new File(gameDirectory, "options.txt");
        List<KeyMapping> keys = new ArrayList<>();
        IKeyConflictContext inGame = KeyConflictContext.IN_GAME;
        IKeyConflictContext any = KeyConflictContext.UNIVERSAL;
        InputConstants.Type keyboard = InputConstants.Type.KEYSYM;
        InputConstants.Type mouse = InputConstants.Type.MOUSE;
        keys.add(new KeyMapping("key.attack", inGame, mouse, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay"));
        keys.add(new KeyMapping("key.use", inGame, mouse, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay"));
        keys.add(new KeyMapping("key.forward", inGame, keyboard, GLFW.GLFW_KEY_W, "key.categories.movement"));
        keys.add(new KeyMapping("key.left", inGame, keyboard, GLFW.GLFW_KEY_A, "key.categories.movement"));
        keys.add(new KeyMapping("key.back", inGame, keyboard, GLFW.GLFW_KEY_S, "key.categories.movement"));
        keys.add(new KeyMapping("key.right", inGame, keyboard, GLFW.GLFW_KEY_D, "key.categories.movement"));
        keys.add(new KeyMapping("key.jump", inGame, keyboard, GLFW.GLFW_KEY_SPACE, "key.categories.movement"));
        keys.add(new KeyMapping("key.sneak", inGame, keyboard, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement"));
        keys.add(new KeyMapping("key.sprint", inGame, keyboard, GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement"));
        keys.add(new KeyMapping("key.drop", any, keyboard, GLFW.GLFW_KEY_Q, "key.categories.inventory"));
        keys.add(new KeyMapping("key.inventory", any, keyboard, GLFW.GLFW_KEY_E, "key.categories.inventory"));
        keys.add(new KeyMapping("key.chat", inGame, keyboard, GLFW.GLFW_KEY_T, "key.categories.multiplayer"));
        keys.add(new KeyMapping("key.playerlist", inGame, keyboard, GLFW.GLFW_KEY_TAB, "key.categories.multiplayer"));
        keys.add(new KeyMapping("key.pickItem", inGame, mouse, 2, "key.categories.gameplay"));
        keys.add(new KeyMapping("key.command", inGame, keyboard, GLFW.GLFW_KEY_SLASH, "key.categories.multiplayer"));
        keys.add(new KeyMapping("key.socialInteractions", any, keyboard, GLFW.GLFW_KEY_P, "key.categories.multiplayer"));
        keys.add(new KeyMapping("key.screenshot", any, keyboard, GLFW.GLFW_KEY_F2, "key.categories.misc"));
        keys.add(new KeyMapping("key.togglePerspective", inGame, keyboard, GLFW.GLFW_KEY_F5, "key.categories.misc"));
        keys.add(new KeyMapping("key.smoothCamera", inGame, keyboard, GLFW.GLFW_KEY_UNKNOWN, "key.categories.misc"));
        keys.add(new KeyMapping("key.fullscreen", any, keyboard, GLFW.GLFW_KEY_F11, "key.categories.misc"));
        keys.add(new KeyMapping("key.spectatorOutlines", any, keyboard, GLFW.GLFW_KEY_UNKNOWN, "key.categories.misc"));
        keys.add(new KeyMapping("key.swapOffhand", any, keyboard, GLFW.GLFW_KEY_F, "key.categories.inventory"));
        keys.add(new KeyMapping("key.saveToolbarActivator", any, keyboard, GLFW.GLFW_KEY_C, "key.categories.creative"));
        keys.add(new KeyMapping("key.loadToolbarActivator", any, keyboard, GLFW.GLFW_KEY_X, "key.categories.creative"));
        keys.add(new KeyMapping("key.advancements", any, keyboard, GLFW.GLFW_KEY_L, "key.categories.misc"));
        for (int i = 1; i <= 9; i++) {
            keys.add(new KeyMapping("key.hotbar." + i, any, keyboard, GLFW.GLFW_KEY_0 + i, "key.categories.inventory"));
        }
        this.f_92059_ = keys.toArray(new KeyMapping[0]);
        m_92140_();
    }

    /** Reads the keys from options.txt, if it is there, into the mappings named there. */
    public void m_92140_() {
        if (!optionsFile.isFile()) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to load options", e);
            return;
        }
        for (String line : lines) {
            if (!line.startsWith("key_")) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring("key_".length(), colon);
            String[] value = line.substring(colon + 1).trim().split(":");
            for (KeyMapping km : f_92059_) {
                if (km.m_90860_().equals(name)) {
                    try {
                        KeyModifier modifier = value.length > 1 ? KeyModifier.valueFromString(value[1]) : KeyModifier.NONE;
                        km.setKeyModifierAndCode(modifier, InputConstants.m_84851_(value[0]));
                    } catch (IllegalArgumentException e) {
                        // A key name this game does not know leaves the mapping's key as it was.
                    }
                }
            }
        }
        KeyMapping.m_90854_();
    }

    /** Writes every mapping's key to options.txt (a failure is logged, as the game does). */
    public void m_92169_() {
        StringBuilder out = new StringBuilder();
        for (KeyMapping km : f_92059_) {
            out.append("key_").append(km.m_90860_()).append(':').append(km.getKey().m_84874_());
            if (km.getKeyModifier() != KeyModifier.NONE) {
                out.append(':').append(km.getKeyModifier().name());
            }
            out.append('\n');
        }
        try {
            Files.writeString(optionsFile.toPath(), out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }

    /** Binds the mapping to this key and saves options.txt (the Controls screen's rebind). */
    public void m_92159_(KeyMapping keyMapping, InputConstants.Key key) {
        keyMapping.m_90848_(key);
        m_92169_();
    }

    /** The camera: first person or third person. */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** Switches the camera. */
    public void m_92157_(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
