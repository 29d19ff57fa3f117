/*
 * J1, J2: the mod starts in the game with its mixins applied, and K opens the OmniKey screen, which
 * Esc closes, saving the config.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsWithItsMixinsAndOpensItsScreenOnK(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir)) {
            assertTrue(game.printed().contains("[OmniKey] Initialised. Profiles: 1, Actions: "), game.printed());
            game.type("tick 2");
            assertTrue(game.await("Mixins in key handling").contains("Mixins in key handling"));
            assertTrue(game.await("KeyMapping:").contains("dev.keyflow.mixin.KeyMappingMixin (100)"));

            game.type("tap k", "tick 1");
            assertTrue(game.state().contains("screen: dev.keyflow.client.gui.KeyFlowScreen"));
            game.type("tap escape", "tick 1");
            assertTrue(game.state().contains("screen: none"));
            assertTrue(Files.isRegularFile(dir.resolve("config/omnikey/settings.json")));
            assertTrue(Files.isRegularFile(dir.resolve("config/omnikey/profiles/default.json")));
        }
    }
}
