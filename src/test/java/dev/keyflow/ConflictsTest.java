/*
 * J9: two actions on the tap of G and two on the tap of H (a profile written before the start)
 * show as conflicts; "Resolve" on G's card and then "Resolve all" move the second of each to a
 * free gesture, and the conflicts are gone from the saved profile.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConflictsTest {

    @Test
    void resolveOneThenAll(@TempDir Path dir) throws Exception {
        Path file = Game.profile(dir, "default", "{\"id\": \"default\", \"displayName\": \"Default\", \"bindings\": ["
                + "{\"keyCode\": 71, \"interactionType\": \"SINGLE_TAP\", \"actionId\": \"keyflow:hotbar_1\"},"
                + "{\"keyCode\": 71, \"interactionType\": \"SINGLE_TAP\", \"actionId\": \"keyflow:hotbar_2\"},"
                + "{\"keyCode\": 72, \"interactionType\": \"SINGLE_TAP\", \"actionId\": \"keyflow:hotbar_4\"},"
                + "{\"keyCode\": 72, \"interactionType\": \"SINGLE_TAP\", \"actionId\": \"keyflow:hotbar_6\"}]}");
        try (Game game = Game.client(dir)) {
            // The header's "2 conflicts" opens the resolver; Resolve on the first card (G).
            game.type("join", "tap k", "tick 2", "click 1008 30", "tick 2", "click 925 202", "tick 2");
            assertTrue(game.await("Resolve: moved").contains("'keyflow:hotbar_2'"));
            game.type("click 384 578", "tick 2");
            assertTrue(game.await("Resolve: moved").contains("'keyflow:hotbar_6'"));
            game.type("tap escape", "tick 2");
            assertTrue(game.state().contains("screen: none"));
            Set<String> saved = KeyModalTest.bindings(KeyModalTest.read(file));
            for (String expected : new String[] {"71 0 SINGLE_TAP keyflow:hotbar_1", "71 0 DOUBLE_TAP keyflow:hotbar_2",
                    "72 0 SINGLE_TAP keyflow:hotbar_4", "72 0 DOUBLE_TAP keyflow:hotbar_6"}) {
                assertTrue(saved.stream().anyMatch(s -> s.startsWith(expected)), expected + " in " + saved);
            }
        }
    }
}
