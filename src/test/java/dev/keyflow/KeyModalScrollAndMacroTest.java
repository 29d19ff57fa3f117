/*
 * J3/J4 on the Scroll cap and J11: the key modal of the Scroll cap binds the wheel's up and down
 * gestures, which then run in the world; the picker's "New macro" row opens the macro builder,
 * whose saved macro is bound to the row, saved in the profile, run step by step and offered again
 * after a restart.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyModalScrollAndMacroTest {

    /** Opens the OmniKey screen, the Scroll cap's key modal and the picker of its Scroll Up row. */
    private static void openScrollUpPicker(Game game) {
        game.type("join", "tick 2", "tap k", "tick 2", "click 849 463", "tick 2", "click 520 354", "tick 2");
    }

    @Test
    void scrollRowsBindTheWheelsTwoDirections(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir)) {
            openScrollUpPicker(game);
            game.type("type add", "tick 1", "click 420 290", "type omnikey armorswitch on", "tap enter", "tick 2");
            // With a binding on the key, its inspector pushes the rows down: Scroll Down is at 434.
            game.type("click 520 434", "tick 2", "type add", "tick 1", "click 420 290", "type omnikey sharing on",
                    "tap enter", "tick 2", "tap escape", "tick 1", "tap escape", "tick 2");
            game.type("scroll 1", "wait 100");
            assertTrue(game.state().contains("last command sent: omnikey armorswitch on"));
            game.type("scroll -1", "wait 100");
            assertTrue(game.state().contains("last command sent: omnikey sharing on"));
        }
    }

    @Test
    void newMacroRowBuildsAndBindsAMacro(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir)) {
            openScrollUpPicker(game);
            for (int i = 0; i < 80; i++) game.type("scroll -3 640 400");
            // The picker's last row, "New macro...", then two steps: hotbar slot 3, and a command 500 ms later.
            // The step picker has no "Remove the action" row: Enter on "remove" adds no step.
            game.type("wait 300", "click 400 548", "tick 2", "click 370 200", "tick 1", "type remove", "tap enter", "tick 1",
                    "tap backspace", "tap backspace", "tap backspace", "tap backspace", "tap backspace", "tap backspace",
                    "type slot 3", "tap enter",
                    "tick 1", "click 370 244", "tick 1", "type add", "tick 1", "click 420 288", "tick 1",
                    "type omnikey sharing on", "tap enter", "tick 1", "click 900 244", "tap backspace",
                    "tap backspace", "tap backspace", "type 500", "click 860 610", "tick 2",
                    "tap escape", "tick 1", "tap escape", "tick 2").state();
            String saved = Files.readString(dir.resolve("config/omnikey/profiles/default.json"));
            assertTrue(saved.contains("\"macro\"") && !saved.contains("\"none\""), saved);
            game.type("scroll 1", "wait 250");
            String first = game.state();
            assertTrue(first.contains("hotbar slot: 3") && first.contains("last command sent: null"), first);
            game.type("wait 600");
            assertTrue(game.state().contains("last command sent: omnikey sharing on"));
        }
        // After a restart the picker still offers the saved macro: picked for Scroll Down, it runs.
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "tap k", "tick 2", "click 849 463", "tick 2", "click 520 434", "tick 2",
                    "type my macro", "tap enter", "tick 2", "tap escape", "tick 1", "tap escape", "tick 2", "scroll -1", "wait 250");
            assertTrue(game.state().contains("hotbar slot: 3"));
        }
    }
}
