/*
 * J7: holding ` opens the quick profile wheel, which slows the game's tick timer while open;
 * pointing at a profile and letting go switches to it, a digit picks, a right click cancels.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WheelTest {

    @Test
    void pointAndLetGoSwitchesDigitPicksRightClickCancels(@TempDir Path dir) throws Exception {
        Game.profile(dir, "pvp", "{\"id\":\"pvp\",\"displayName\":\"PvP\",\"bindings\":[]}");
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "press grave.accent", "tick 1", "wait 400", "tick 1");
            String open = game.state();
            assertTrue(open.contains("screen: dev.keyflow.client.gui.QuickProfileWheelScreen"), open);
            assertTrue(open.contains("ms per tick: 200.0"), open);

            game.type("move 900 360", "tick 1", "release grave.accent", "tick 1");
            String chosen = game.state();
            assertTrue(chosen.contains("screen: none") && chosen.contains("profile: pvp"), chosen);
            assertTrue(chosen.contains("ms per tick: 50.0"), chosen);

            game.type("tap grave.accent", "tick 1", "tap 1", "tick 1");
            assertTrue(game.state().contains("profile: default"));
            game.type("tap grave.accent", "tick 1", "click 900 360 right", "tick 1");
            String cancelled = game.state();
            assertTrue(cancelled.contains("screen: none") && cancelled.contains("profile: default"), cancelled);
        }
    }
}
