/*
 * J12: the settings modal's sliders and toggles land in settings.json, and a shorter tap window
 * makes a double tap need quicker taps.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {

    @Test
    void savesItsControlsAndTheTapWindowTimesDoubleTaps(@TempDir Path dir) throws Exception {
        // A double tap of G sends a command.
        Game.profile(dir, "default", "{\"id\":\"default\",\"displayName\":\"Default\",\"bindings\":[{\"keyCode\":71,"
                + "\"modifiers\":0,\"interactionType\":\"DOUBLE_TAP\",\"actionKind\":\"run_command\",\"actionParam\":\"/time set day\"}]}");
        try (Game game = Game.client(dir)) {
            game.type("join", "tap k", "tick 2", "click 1246 30", "tick 1",
                    "drag 718 132 570 132",     // Tap window 200 -> 100 ms
                    "drag 537 220 600 220",     // Short hold 200 -> 350 ms
                    "click 954 532",            // Reduce motion on
                    "tap escape", "tick 1", "tap escape", "tick 1");
            // 110 ms and then a tick (which runs the expired window) between taps: too slow for 100 ms.
            game.type("tap g", "wait 110", "tick 1", "tap g", "wait 300", "tick 2");
            assertTrue(game.state().contains("last command sent: null"));
            game.type("tap g", "wait 30", "tap g", "wait 300", "tick 2");
            assertTrue(game.state().contains("last command sent: time set day"));
        }
        String settings = Files.readString(dir.resolve("config/omnikey/settings.json")).replaceAll("\\s", "");
        assertTrue(settings.contains("\"tapWindowMs\":100") && settings.contains("\"holdShortMs\":350")
                && settings.contains("\"reduceMotion\":true"), settings);
    }
}
