/*
 * J14: the HUD shows the profile toast after a switch, the action toast after a gesture, the hold
 * bar while a key with hold tiers is held, and the key list on an automatic switch to a mod
 * profile; each is looked for in a screenshot of the world.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTest {
    /** The world's backdrop where nothing is drawn. */
    private static final int WORLD = 0xFF5A7A4A;

    @Test
    void toastsHoldBarAndKeyList(@TempDir Path dir) throws Exception {
        Game.profile(dir, "pvp", "{\"id\":\"pvp\",\"displayName\":\"PvP\",\"bindings\":["
                + "{\"keyCode\":82,\"interactionType\":\"HOLD_SHORT\",\"actionKind\":\"run_command\",\"actionParam\":\"/say short\"},"
                + "{\"keyCode\":82,\"interactionType\":\"HOLD_LONG\",\"actionKind\":\"run_command\",\"actionParam\":\"/say long\"},"
                + "{\"keyCode\":72,\"interactionType\":\"SINGLE_TAP\",\"actionKind\":\"run_command\",\"actionParam\":\"/say hi\"}]}");
        Game.profile(dir, "apiuser", "{\"id\":\"apiuser\",\"displayName\":\"ApiUser\","
                + "\"modProfile\":{\"main\":\"apiuser\",\"kept\":[]},\"autoRule\":{\"combiner\":\"ALL\",\"conditions\":"
                + "[{\"type\":\"HELD_ITEM\",\"value\":\"minecraft:bow\"}]},\"bindings\":[]}");
        try (Game game = Game.client(dir, "--mod", "example.apiuser.ApiUserMod")) {
            game.type("join", "tick 2", "wait 3000", "tick 1");
            BufferedImage before = shot(game, dir, "before");
            assertEquals(WORLD, before.getRGB(60, 670), "no toast yet");
            assertEquals(WORLD, before.getRGB(600, 665), "no hold bar yet");

            game.type("tap grave.accent", "tick 1", "tap 2", "tick 2");
            BufferedImage profile = shot(game, dir, "profile");
            assertNotEquals(WORLD, profile.getRGB(60, 670), "profile toast");
            assertEquals(WORLD, profile.getRGB(250, 670), "the profile toast is narrow");

            game.type("tap h", "wait 300", "tick 2");
            assertNotEquals(WORLD, shot(game, dir, "action").getRGB(250, 670), "action toast");

            game.type("press r", "wait 400", "tick 1");
            BufferedImage hold = shot(game, dir, "hold");
            game.type("release r", "tick 1");
            assertNotEquals(WORLD, hold.getRGB(600, 665), "hold bar");
            assertEquals(0xFFFFFFFF, hold.getRGB(539, 657) | 0xFF000000, "the reached tier's mark is white");

            game.type("hold bow", "tick 5", "wait 300", "tick 3");
            assertNotEquals(WORLD, shot(game, dir, "keys").getRGB(1130, 670), "key list");
        }
    }

    /** Saves a screenshot of the game now and reads it. */
    private static BufferedImage shot(Game game, Path dir, String name) throws Exception {
        Path file = dir.resolve(name + ".png");
        game.type("screenshot " + file);
        game.await("Saved " + file);
        return ImageIO.read(file.toFile());
    }
}
