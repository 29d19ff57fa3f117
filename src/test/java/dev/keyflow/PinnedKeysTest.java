/*
 * J13: pinned bindings show on the HUD in the world; the pinned-keys screen moves, sizes, fades,
 * reorders and unpins them, which the next start keeps; the toggle-pins key, once bound, hides the
 * panel and toasts.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinnedKeysTest {

    @Test
    void movesSizesOrdersAndTogglesThePanel(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir)) {
            // Pin W, S and D in their key windows.
            game.type("tap k", "tick 2");
            for (String key : new String[] {"144 354", "153 390", "191 390"}) {
                game.type("click " + key, "tick 1", "click 1014 221", "click 1007 586", "tick 1");
            }
            game.type("click 1246 30", "tick 1", "scroll -10 640 400", "tick 1", "click 863 492", "tick 2",  // Move pinned keys
                    "drag 100 360 150 100", "tick 1",          // the panel, up
                    "click 1197 252", "tick 1",                // Large
                    "drag 1065 291 975 291", "tick 1",         // background 55% -> 20%
                    "click 1172 464", "tick 1",                // D up
                    "click 1228 408", "tick 1",                // unpin W
                    "tap escape", "tick 1", "tap escape", "tick 1", "tap escape", "tick 1");
            assertTrue(game.state().contains("screen: none"));
        }
        String settings = Files.readString(dir.resolve("config/omnikey/settings.json")).replaceAll("\\s", "");
        assertTrue(settings.contains("\"pinnedSize\":\"LARGE\"") && settings.contains("\"pinnedOpacity\":0.199"), settings);
        String pins = Files.readString(dir.resolve("config/omnikey/profiles/default.json")).replaceAll("\\s", "");
        pins = pins.substring(pins.indexOf("\"pins\""));
        assertTrue(pins.matches("\"pins\":\\[\\{\"keyCode\":68,[^]]*\\{\"keyCode\":83,[^]]*].*"), pins);

        Path options = dir.resolve("options.txt");
        Files.writeString(options, Files.readString(options).replace("toggle_pins:key.keyboard.unknown", "toggle_pins:key.keyboard.j"));
        File shown = dir.resolve("shown.png").toFile(), hidden = dir.resolve("hidden.png").toFile();
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "screenshot " + shown, "tap j", "wait 300", "tick 2", "screenshot " + hidden);
            game.await("Saved " + hidden);
        }
        BufferedImage a = ImageIO.read(shown), b = ImageIO.read(hidden);
        int grass = a.getRGB(640, 400);
        assertNotEquals(grass, a.getRGB(320, 130));   // the panel, where it was moved
        assertEquals(grass, a.getRGB(20, 360));       // not where it started
        assertEquals(grass, b.getRGB(320, 130));      // hidden by the key
        assertNotEquals(grass, b.getRGB(250, 670));   // "Pinned keys [OFF]" toast
        assertTrue(Files.readString(dir.resolve("config/omnikey/settings.json")).contains("\"pinnedKeys\": false"));
    }
}
