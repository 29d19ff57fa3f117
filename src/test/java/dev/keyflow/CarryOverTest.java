/*
 * J20: a game folder from KeyFlow (config/keyflow/ and its key in options.txt) is carried over at
 * start: config/omnikey/ holds its settings, profile and the marker, the screen opens on the old
 * key, and the green notice shows in chat on joining the world.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarryOverTest {

    @Test
    void keyFlowConfigAndKeyAreCarriedOverWithANotice(@TempDir Path dir) throws Exception {
        Path old = Files.createDirectories(dir.resolve("config/keyflow/profiles"));
        Files.writeString(dir.resolve("config/keyflow/settings.json"), "{\"version\":1,\"activeProfileId\":\"main\",\"tapWindowMs\":250}");
        Files.writeString(old.resolve("main.json"), "{\"id\":\"main\",\"displayName\":\"Main\",\"bindings\":[]}");
        Files.writeString(dir.resolve("options.txt"), "key_key.keyflow.open_settings:key.keyboard.o\n");
        try (Game game = Game.client(dir)) {
            Path omnikey = dir.resolve("config/omnikey");
            assertTrue(Files.isRegularFile(omnikey.resolve("migrated-from-keyflow.txt")));
            assertTrue(Files.readString(omnikey.resolve("settings.json")).matches("(?s).*\"tapWindowMs\": ?250.*"));
            assertTrue(Files.isRegularFile(omnikey.resolve("profiles/main.json")));

            game.type("join", "tick 2");
            String joined = game.state();
            assertTrue(joined.contains("profile: main"), joined);
            assertTrue(joined.contains("chat: [OmniKey] KeyFlow is now OmniKey."), joined);
            game.type("tap o", "tick 1");
            assertTrue(game.state().contains("screen: dev.keyflow.client.gui.KeyFlowScreen"));
        }
    }
}
