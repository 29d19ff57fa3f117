/*
 * J7: holding ` opens the quick profile wheel, which slows the game's tick timer while open;
 * pointing at a profile and letting go switches to it, a digit picks, a right click cancels. With
 * the Pause effect, single player stops while it is open.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WheelTest {

    @Test
    void pointAndLetGoSwitchesDigitPicksRightClickCancels(@TempDir Path dir) throws Exception {
        // A second profile, with no bindings, so the wheel has another entry to switch to.
        Game.profile(dir, "pvp", "{\"id\":\"pvp\",\"displayName\":\"PvP\",\"bindings\":[]}");
        try (Game game = Game.client(dir)) {
            // Press without release: the grave key stays held, which keeps the wheel open for the
            // checks below.
            game.type("join", "tick 2", "press grave.accent", "tick 1", "wait 400", "tick 1");
            String open = game.state();
            assertTrue(open.contains("screen: dev.keyflow.client.gui.QuickProfileWheelScreen"), open);
            // 200 ms per tick is four times the 50 ms seen once the wheel closes; no settings file
            // is written, and the game is not paused.
            assertTrue(open.contains("ms per tick: 200.0") && open.contains("paused: no"), open);

            // Pointing right of centre, then letting go of the key, chooses PvP and brings the
            // tick time back to 50 ms.
            game.type("move 900 360", "tick 1", "release grave.accent", "tick 1");
            String chosen = game.state();
            assertTrue(chosen.contains("screen: none") && chosen.contains("profile: pvp"), chosen);
            assertTrue(chosen.contains("ms per tick: 50.0"), chosen);

            // A tap opens the wheel without holding it, and the digit 1 picks Default.
            game.type("tap grave.accent", "tick 1", "tap 1", "tick 1");
            assertTrue(game.state().contains("profile: default"));
            // A right click at the same point that chose PvP before closes the wheel and leaves
            // Default active.
            game.type("tap grave.accent", "tick 1", "click 900 360 right", "tick 1");
            String cancelled = game.state();
            assertTrue(cancelled.contains("screen: none") && cancelled.contains("profile: default"), cancelled);
        }
    }

    @Test
    void pauseStopsTheSinglePlayerWorldUntilTheWheelCloses(@TempDir Path dir) throws Exception {
        // The config folder must exist before settings.json is written into the fresh temporary
        // directory.
        Files.createDirectories(dir.resolve("config/omnikey"));
        Files.writeString(dir.resolve("config/omnikey/settings.json"), "{\"wheelTimeEffect\":\"PAUSE\"}");
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "press grave.accent", "tick 1", "wait 400");
            String open = game.state();
            assertTrue(open.contains("paused: yes"), open);
            game.type("wait 300");
            // An equal count 300 ms later shows the server ran no ticks while the wheel was open.
            assertEquals(serverTicks(open), serverTicks(game.state()));
            game.type("release grave.accent", "wait 300");
            String closed = game.state();
            assertTrue(closed.contains("paused: no") && serverTicks(closed) > serverTicks(open), closed);
        }
    }

    /** The single-player server's tick count in a printed state. */
    private static int serverTicks(String state) {
        // The first "server ticks N" in the state is taken; if none is found, the assertion fails
        // and shows the whole state.
        Matcher m = Pattern.compile("server ticks (\\d+)").matcher(state);
        assertTrue(m.find(), state);
        return Integer.parseInt(m.group(1));
    }
}
