/*
 * J15: "Copy as code" puts the profile's KF1: code on the clipboard; in "Paste a code" a broken
 * code shows its error and adds nothing, while Ctrl+V of a good code previews it and "Add profile"
 * creates the profile.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareCodeTest {

    @Test
    void copiesPastesPreviewsAndAddsAProfile(@TempDir Path dir) throws Exception {
        File broken = dir.resolve("broken.png").toFile();
        try (Game game = Game.client(dir)) {
            game.type("tap k", "tick 2", "click 1158 30", "wait 300", "click 375 554", "wait 300");  // Share, Copy as code
            String code = game.state().lines().filter(l -> l.startsWith("clipboard: ")).findFirst().orElseThrow().substring(11);
            assertTrue(code.startsWith("KF1:"), code);

            game.type("click 421 196", "wait 300", "click 375 554", "wait 300",   // Received, Paste a code
                    "clipboard KF1:H4sIAAAAbroken", "press left.control", "tap v", "release left.control", "wait 300",
                    "screenshot " + broken, "click 881 441", "wait 300");        // Add profile, not offered
            assertTrue(game.state().contains("profile: default \"Default\""));

            game.type("clipboard " + code, "press left.control", "tap v", "release left.control", "wait 300",
                    "click 881 441", "wait 300");
            String last = game.state();
            assertTrue(last.contains("\"Default (2)\""), last);
        }
        // The error line is drawn in its own colour.
        assertTrue(hasColour(ImageIO.read(broken), 0xFFFFB4B4));
        try (Stream<Path> profiles = Files.list(dir.resolve("config/omnikey/profiles"))) {
            assertEquals(2, profiles.count());
        }
    }

    private static boolean hasColour(BufferedImage image, int argb) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == argb) return true;
        return false;
    }
}
