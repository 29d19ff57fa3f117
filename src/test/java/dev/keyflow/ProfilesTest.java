/*
 * J6: in the tab bar, "New" as a copy, a rename (Enter keeps it, Esc and an empty name do not),
 * a switch by clicking a tab, "New" for the glider mod's items, an icon from the icon picker, a
 * reset to defaults and a delete, each with two clicks: each in the saved profile files. A mod id
 * with an underscore owns its keys.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import dev.keyflow.binding.ModControls;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class ProfilesTest {

    /** The saved profiles by display name. */
    static Map<String, JsonObject> profiles(Path dir) throws Exception {
        Map<String, JsonObject> out = new HashMap<>();
        try (Stream<Path> files = Files.list(dir.resolve("config/omnikey/profiles"))) {
            for (Path f : files.toList()) {
                JsonObject p = KeyModalTest.read(f);
                out.put(p.get("displayName").getAsString(), p);
            }
        }
        return out;
    }

    @Test
    void newRenameSwitchModProfileIconResetDelete(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir, "--mod", "dev.keyflow.GliderMod")) {
            String nineBackspaces = "tap backspace\n".repeat(9).trim();
            game.type("join", "tap k", "tick 2", "click 272 76", "tick 2", "click 600 340", "tick 2",
                    // Rename "Profile 2" to Mining with Enter, then "MiningX" with Esc, then an empty name.
                    "click 412 76", "tick 2", nineBackspaces, "type Mining", "tap enter", "tick 2",
                    "click 376 76", "tick 2", "type X", "tap escape", "tick 2",
                    "click 376 76", "tick 2", nineBackspaces, "tap enter", "tick 2",
                    "click 90 76", "tick 2");
            assertTrue(game.state().contains("profile: default \"Default\""));
            assertTrue(profiles(dir).containsKey("Mining"), profiles(dir).keySet().toString());

            game.type("click 444 76", "tick 2", "click 600 420", "tick 2", "click 400 178", "tick 2", "click 930 618",
                    "tick 2", "click 336 76", "tick 2", "type diamond_sword", "tick 1", "click 428 222", "tick 2",
                    "click 268 390", "tick 2", "click 520 292", "tick 2", "type slot 3", "tick 1", "tap enter",
                    "tick 2", "click 1007 586", "tick 2");
            assertTrue(game.state().contains("\"glider\""));
            JsonObject glider = profiles(dir).get("glider");
            assertEquals("minecraft:diamond_sword", glider.get("iconItem").getAsString());
            assertTrue(glider.toString().contains("\"value\":\"glider:*\""), glider.toString());
            assertTrue(glider.toString().contains("\"keyCode\":71,"), glider.toString());

            game.type("click 1150 76", "tick 1", "click 1150 76", "tick 2",
                    "click 286 76", "tick 1", "click 286 76", "tick 2", "tap escape", "tick 2");
            assertTrue(game.state().contains("screen: none"));
            Map<String, JsonObject> saved = profiles(dir);
            assertEquals(2, saved.size(), saved.keySet().toString());
            assertFalse(saved.get("glider").toString().contains("\"keyCode\":71,"));
        }
    }

    @Test
    void aModIdWithAnUnderscoreOwnsItsKeys() {
        ModControls.setModsForTesting(id -> id.equals("more_glider") || id.equals("glider"), null);
        try {
            assertEquals("more_glider", ModControls.groupOf(new KeyMapping("key.more_glider.deploy", GLFW.GLFW_KEY_B, "key.categories.more_glider")));
        } finally {
            ModControls.setModsForTesting(null, null);
        }
    }
}
