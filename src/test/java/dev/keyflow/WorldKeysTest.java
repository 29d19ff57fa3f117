/*
 * J4, J5: gestures bound in the saved profile run their actions in the world (hotbar slot, command,
 * game key, double tap, hold), and a game control moved to another key no longer reaches the game
 * from its old key while a key OmniKey does not own still drives its mapping. A control refused to
 * another mod gets one posted press for it, not one for every later press.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.keyflow.input.ModKeyEvents;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class WorldKeysTest {

    /** G: tap hotbar 3, double tap hotbar 5; H: tap and short hold run commands; J: jump (moved from Space). */
    private static final String PROFILE = """
            {"id":"default","displayName":"Default","bindings":[
            {"keyCode":71,"modifiers":0,"interactionType":"SINGLE_TAP","actionId":"keyflow:hotbar_3"},
            {"keyCode":71,"modifiers":0,"interactionType":"DOUBLE_TAP","actionId":"keyflow:hotbar_5"},
            {"keyCode":72,"modifiers":0,"interactionType":"SINGLE_TAP","actionKind":"run_command","actionParam":"/omnikey armorswitch on"},
            {"keyCode":72,"modifiers":0,"interactionType":"HOLD_SHORT","actionKind":"run_command","actionParam":"/omnikey sharing on"},
            {"keyCode":74,"modifiers":0,"interactionType":"SINGLE_TAP","actionId":"keyflow:vanilla:key.jump"}]}
            """;

    @Test
    void boundGesturesRunTheirActions(@TempDir Path dir) throws Exception {
        Game.profile(dir, "default", PROFILE);
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "tap g", "wait 400");
            assertTrue(game.state().contains("hotbar slot: 3"));
            game.type("tap g", "tap g", "wait 400");
            assertTrue(game.state().contains("hotbar slot: 5"));
            // Frames run between ticks, so the 200 ms tap window ends on time: taps 230 ms apart are two taps.
            for (int i = 0; i < 5; i++) {
                game.type("select 1", "tap g", "wait 230", "tap g", "wait 400");
                assertTrue(game.state().contains("hotbar slot: 3"));
            }
            game.type("tap h", "wait 400");
            assertTrue(game.state().contains("last command sent: omnikey armorswitch on"));
            game.type("tap h 400", "wait 300");
            assertTrue(game.state().contains("last command sent: omnikey sharing on"));
        }
    }

    @Test
    void aMovedControlLeavesItsOldKey(@TempDir Path dir) throws Exception {
        Game.profile(dir, "default", PROFILE);
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "press space", "tick 1");
            assertTrue(game.state().contains("key mappings down or clicked: none"));
            game.type("release space", "press j", "tick 1");
            assertTrue(game.state().contains("key.jump down clicks=1"));
            game.type("release j", "press q", "tick 1");
            assertTrue(game.state().contains("key.drop down clicks=1"));
        }
    }

    @Test
    void aRefusedControlGetsOnePostedPress() {
        List<String> posted = new ArrayList<>();
        ModKeyEvents.setPosterForTesting(new ModKeyEvents.Poster() {
            @Override
            public void post(KeyMapping km, int action) {
                posted.add(km.m_90860_() + " " + action);
            }

            @Override
            public void announce() {
                posted.add("announce");
            }
        });
        try {
            KeyMapping dash = new KeyMapping("key.test.dash", GLFW.GLFW_KEY_V, "key.categories.test");
            ModKeyEvents.rawBegin(GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS);   // V goes down and a mod is refused the dash
            ModKeyEvents.deniedWhileAsked(dash);
            ModKeyEvents.rawEnd(true);
            ModKeyEvents.pressed(dash, true);
            ModKeyEvents.released(dash);
            ModKeyEvents.rawBegin(GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS);   // a later press that nobody refused
            ModKeyEvents.rawEnd(true);
            ModKeyEvents.pressed(dash, true);
            assertEquals(List.of("key.test.dash 1", "key.test.dash 0", "announce"), posted);
        } finally {
            ModKeyEvents.setPosterForTesting(null);
        }
    }
}
