/*
 * J21: another mod (example.apiuser.ApiUserMod) registers an action and a default binding through
 * KeyFlowApi and listens to profile switches; in the world its key runs the action and a switch
 * reaches its listener.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiUserTest {

    @Test
    void anotherModsKeyRunsItsActionAndASwitchReachesItsListener(@TempDir Path dir) throws Exception {
        Game.profile(dir, "pvp", "{\"id\":\"pvp\",\"displayName\":\"PvP\",\"bindings\":[]}");
        try (Game game = Game.client(dir, "--mod", "example.apiuser.ApiUserMod")) {
            game.type("join", "tick 2", "tap g", "wait 300", "tick 2");
            assertTrue(game.state().contains("last chat sent: o/"));
            game.type("tap grave.accent", "tick 1", "tap 2", "tick 1");
            game.await("[ApiUser] Profile switched to pvp");
        }
    }
}
