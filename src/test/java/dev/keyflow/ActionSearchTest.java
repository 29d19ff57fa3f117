/*
 * J10: "/" on the OmniKey screen opens the action search; a chip and typing narrow the list, a
 * clicked row lights its key on the keyboard, and a row's Rebind dialog moves the action to another
 * key or unbinds the game control, which options.txt then keeps unbound. A command saved before a
 * restart is found and rebound too; a query that matches nothing leaves no key lit.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionSearchTest {

    @Test
    void findsHighlightsRebindsAndUnbinds(@TempDir Path dir) throws Exception {
        File before = dir.resolve("before.png").toFile(), after = dir.resolve("after.png").toFile();
        try (Game game = Game.client(dir)) {
            game.type("tap k", "tick 2", "tap slash", "tick 1",
                    "click 415 134", "tick 1", "screenshot " + before,   // the Movement chip
                    "click 400 399", "tick 1", "screenshot " + after,    // its sixth row, Sneak
                    "click 213 134", "type sprint", "tick 1",            // All, then the query
                    "click 1033 180", "tick 1", "tap r", "tick 1", "click 883 514", "tick 1",  // Rebind, R, Save
                    "tap backspace", "tap backspace", "tap backspace", "tap backspace", "tap backspace", "tap backspace",
                    "type drop", "tick 1", "click 1033 180", "tick 1", "click 399 514", "tick 1",  // Rebind, Unbind
                    "tap escape", "tap escape", "tick 1", "tap escape", "tick 1");
            assertTrue(game.state().contains("screen: none"));
        }
        // The Shift cap on the keyboard behind the modal turned to the highlight colour.
        assertNotEquals(ImageIO.read(before).getRGB(40, 432), ImageIO.read(after).getRGB(40, 432));
        String profile = Files.readString(dir.resolve("config/omnikey/profiles/default.json")).replaceAll("\\s", "");
        assertTrue(profile.contains("\"keyCode\":82,\"modifiers\":0,\"interactionType\":\"SINGLE_TAP\",\"actionId\":\"keyflow:vanilla:key.sprint\""), profile);
        assertTrue(!profile.contains("\"actionId\":\"keyflow:vanilla:key.drop\""), profile);
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.drop:key.keyboard.unknown"));
    }

    @Test
    void findsASavedCommandAfterARestartAndLightsNoKeyForNoMatch(@TempDir Path dir) throws Exception {
        Game.profile(dir, "default", "{\"id\":\"default\",\"displayName\":\"Default\",\"bindings\":[{\"keyCode\":66,"
                + "\"modifiers\":0,\"interactionType\":\"SINGLE_TAP\",\"actionKind\":\"run_command\",\"actionParam\":\"/time set noon\"}]}");
        File before = dir.resolve("before.png").toFile(), none = dir.resolve("none.png").toFile();
        try (Game game = Game.client(dir)) {
            game.type("tap k", "tick 2", "tap slash", "tick 1", "wait 300", "screenshot " + before,
                    "type qqzzx", "tick 1", "wait 300", "screenshot " + none,   // "q" lights Q, then nothing matches
                    "tap backspace", "tap backspace", "tap backspace", "tap backspace", "tap backspace",
                    "type noon", "tick 1", "click 1033 180", "tick 1", "tap n", "tick 1", "click 883 514", "tick 1",  // Rebind, N, Save
                    "tap escape", "tap escape", "tick 1", "tap escape", "tick 1");
            assertTrue(game.state().contains("screen: none"));
        }
        assertEquals(ImageIO.read(before).getRGB(100, 345), ImageIO.read(none).getRGB(100, 345));
        String profile = Files.readString(dir.resolve("config/omnikey/profiles/default.json")).replaceAll("\\s", "");
        assertTrue(profile.contains("\"keyCode\":78,\"modifiers\":0,\"interactionType\":\"SINGLE_TAP\",\"actionId\":\"keyflow:cmd:")
                && !profile.contains("\"keyCode\":66"), profile);
    }
}
