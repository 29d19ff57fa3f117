/*
 * J19: in the game's Controls screen a control's row shows OmniKey's label for it (a double tap of
 * W for sprint), rebinding a control there moves the active profile's binding and saves it, and the
 * row's Reset also resets OmniKey's inputs for the control.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlsTest {

    @Test
    void rowsShowOmniKeysLabelRebindFollowsAndResetClearsItsInputs(@TempDir Path dir) throws Exception {
        Path profile = Game.profile(dir, "default", "{\"id\":\"default\",\"displayName\":\"Default\",\"bindings\":[{\"keyCode\":87,"
                + "\"interactionType\":\"DOUBLE_TAP\",\"actionKind\":\"vanilla_key\",\"actionParam\":\"key.sprint\"}]}");
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "controls", "tick 2", "click 480 140", "tick 2");
            int labelled = textPixelsOfSprintButton(game, dir.resolve("labelled.png"));

            game.type("click 724 372", "tick 1", "tap j", "tick 2");
            game.state();
            assertTrue(Files.readString(profile).matches("(?s).*\"keyCode\": 74,.*\"actionParam\": \"key.jump\".*"));

            game.type("click 859 532", "tick 2", "move 0 0");
            int plain = textPixelsOfSprintButton(game, dir.resolve("reset.png"));
            assertTrue(labelled < plain, "\"2x W\" before the reset, \"Left Control\" after: " + labelled + " < " + plain);
            assertFalse(Files.readString(profile).contains("DOUBLE_TAP"));
        }
    }

    /** How many near-white (text) pixels the sprint row's key button has in a screenshot. */
    private static int textPixelsOfSprintButton(Game game, Path file) throws Exception {
        game.type("screenshot " + file);
        game.await("Saved " + file);
        BufferedImage image = ImageIO.read(file.toFile());
        int count = 0;
        for (int x = 652; x < 798; x++) {
            for (int y = 516; y < 548; y++) {
                if ((image.getRGB(x, y) & 0xE0E0E0) == 0xE0E0E0) count++;
            }
        }
        return count;
    }
}
