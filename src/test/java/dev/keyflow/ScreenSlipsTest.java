/*
 * Rules of the OmniKey screen that once gave a wrong result: the heat map kept when the screen is
 * built again, "/" typed into a profile's name, and rebinding a combo's action from the search.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenSlipsTest {

    /**
     * Writes the Default profile before the client starts, with the given comma-joined binding
     * objects as its bindings array.
     */
    private static void profile(Path dir, String bindings) throws Exception {
        Game.profile(dir, "default", "{\"id\":\"default\",\"displayName\":\"Default\",\"bindings\":[" + bindings + "]}");
    }

    @Test
    void theHeatMapStaysOnWhenTheScreenComesBack(@TempDir Path dir) throws Exception {
        // Five bindings on key code 81, one per gesture type, all to hotbar slot 1; the comma goes
        // in only once q holds something, so the second pass appends ",{...DOUBLE_TAP...}" and the
        // array never starts with a comma.
        StringBuilder q = new StringBuilder();
        for (String type : new String[] {"SINGLE_TAP", "DOUBLE_TAP", "TRIPLE_TAP", "HOLD_SHORT", "HOLD_LONG"}) {
            q.append(q.length() > 0 ? "," : "").append("{\"keyCode\":81,\"modifiers\":0,\"interactionType\":\"")
                    .append(type).append("\",\"actionId\":\"keyflow:hotbar_1\"}");
        }
        profile(dir, q.toString());
        try (Game game = Game.client(dir)) {
            // The same pointer move and wait come before both screenshots, so the two frames are
            // taken the same way and can be compared pixel for pixel.
            game.type("tap k", "tick 2", "click 1201 30", "move 640 700", "wait 400", "screenshot " + dir.resolve("a.png"));
            // Settings, "Move pinned keys", then back to the OmniKey screen, which is built again.
            game.type("click 1245 30", "tick 3");
            // Thirty separate scrolls of -3 at the screen's centre, each its own command, before
            // the "Move pinned keys" click.
            for (int i = 0; i < 30; i++) game.type("scroll -3 640 400");
            game.type("wait 400", "click 864 492", "tick 2", "tap escape", "tick 2", "tap escape", "move 640 700",
                    "wait 400", "screenshot " + dir.resolve("b.png")).state();
            // The Q cap, five gestures: painted in the heat map's colour both times.
            assertEquals(ImageIO.read(dir.resolve("a.png").toFile()).getRGB(100, 350),
                    ImageIO.read(dir.resolve("b.png").toFile()).getRGB(100, 350));
        }
    }

    @Test
    void aSlashCanBeTypedIntoAProfilesName(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir)) {
            // "Default" has seven characters, so seven backspaces leave the name field empty
            // before "A", "/" and "B" go in.
            game.type("tap k", "tick 2", "click 206 76", "tick 2");
            for (int i = 0; i < 7; i++) game.type("tap backspace");
            // The slash arrives both as a key tap and as a typed character; the expected name
            // "A/B" holds only one slash, and the name is still saved after it.
            game.type("type A", "tap slash", "type /", "type B", "tap enter", "tick 2");
            String state = game.state();
            // The state must still name KeyFlowScreen, so neither form of the slash may leave the
            // OmniKey screen.
            assertTrue(state.contains("profile: default \"A/B\"") && state.contains("KeyFlowScreen"), state);
        }
    }

    @Test
    void rebindingAComboActionFromTheSearchKeepsItBound(@TempDir Path dir) throws Exception {
        // A combo on G (71) with members G and H (71, 72), bound to hotbar slot 4.
        profile(dir, "{\"keyCode\":71,\"modifiers\":0,\"interactionType\":\"COMBO\",\"members\":[71,72],"
                + "\"actionId\":\"keyflow:hotbar_4\"}");
        try (Game game = Game.client(dir)) {
            // After the search finds "slot 4" and the action is picked, "tap j" is the new key;
            // the three Escapes close every screen so the profile is saved.
            game.type("tap k", "tick 2", "tap slash", "type /", "tick 1", "type slot 4", "tick 2", "click 1033 180",
                    "tick 2", "tap j", "tick 1", "click 884 514", "tick 2", "tap escape", "tick 1", "tap escape",
                    "tick 1", "tap escape", "tick 2").state();
            String saved = Files.readString(dir.resolve("config/omnikey/profiles/default.json")).replaceAll("\\s", "");
            // Whitespace was stripped, so the binding must read exactly as J (74), a single tap,
            // still on hotbar_4.
            assertTrue(saved.contains("\"keyCode\":74,\"modifiers\":0,\"interactionType\":\"SINGLE_TAP\",\"actionId\":\"keyflow:hotbar_4\""), saved);
        }
    }
}
