/*
 * J16, J17, J18 through a dedicated server and players joining it over a loopback port: the
 * server console and a permitted player turn the armor switch and sharing on or off (the server
 * config follows, and a change on disk is read again); a profile switch has the server put on the
 * profile's armor set, with its cooldown and a worn backpack; a profile is shared, declined and
 * accepted between two players. In single player the switch reaches the player's own items.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTest {

    @Test
    void consoleAndOpsTurnTheArmorSwitchAndSharingOnOrOff(@TempDir Path dir) throws Exception {
        Path toml = dir.resolve("s/serverconfig/omnikey-server.toml");
        try (Game server = Game.server(dir.resolve("s"), "--port", "25611");
             Game alice = Game.client(dir.resolve("a"), "--username", "Alice", "--port", "25611");
             Game bob = Game.client(dir.resolve("b"), "--username", "Bob", "--port", "25611")) {
            alice.type("join");
            bob.type("join");
            alice.await("armor switch: off (cooldown 2 s)");
            bob.await("armor switch: off (cooldown 2 s)");
            server.type("omnikey armorswitch on", "omnikey armorswitch cooldown 3", "omnikey sharing off");
            server.await("profile sharing is off");
            String config = Files.readString(toml);
            assertTrue(config.matches("(?s).*\\[armorSwitch].*enabled = true.*cooldownSeconds = 3.0.*\\[sharing].*enabled = false.*"), config);
            alice.await("armor switch: on (cooldown 3 s)");
            bob.await("armor switch: on (cooldown 3 s)");

            alice.type("chat /omnikey armorswitch off", "wait 300");
            assertTrue(alice.state().contains("chat: Unknown command"));
            assertTrue(Files.readString(toml).contains("enabled = true"));

            server.type("op Alice");
            alice.await("armor switch: on (cooldown 3 s), and you can turn it on or off");
            // The switch in the armor set modal of the Default tab.
            alice.type("tap k", "tick 1", "click 178 76", "tick 1", "click 993 222");
            bob.await("armor switch: off (cooldown 3 s)");
            assertFalse(Files.readString(toml).contains("enabled = true"));

            // Edited on disk, the server reads it again and tells its players.
            Files.writeString(toml, Files.readString(toml).replaceFirst("enabled = false", "enabled = true"));
            bob.await("armor switch: on (cooldown 3 s)");
        }
    }

    @Test
    void aProfileSwitchPutsOnItsArmorSetAfterTheCooldown(@TempDir Path dir) throws Exception {
        try (Game server = Game.server(dir.resolve("s"), "--port", "25612");
             Game alice = Game.client(dir.resolve("a"), "--username", "Alice", "--port", "25612")) {
            server.type("omnikey armorswitch on");
            alice.type("join");
            alice.await("armor switch: on (cooldown 2 s)");
            // A copy of Default ("Profile 2"), then Default's set: the iron helmet and boots worn.
            alice.type("tap k", "tick 1", "click 272 76", "tick 1", "click 640 340", "tick 1", "click 89 76", "tick 1",
                    "wear iron_helmet", "wear iron_boots", "click 178 76", "tick 1", "click 450 464", "tick 1", "tap escape", "tick 1");
            // Profile 2's set: leather; the iron boots in the inventory, the iron helmet in the worn backpack.
            alice.type("click 320 76", "tick 1", "wear leather_helmet", "wear leather_boots", "click 384 76", "tick 1",
                    "click 450 464", "tick 1", "tap escape", "tick 1",
                    "give iron_boots", "wear sophisticatedbackpacks:backpack", "pack iron_helmet", "wait 300");
            assertTrue(alice.state().contains("armor: head minecraft:leather_helmet, chest sophisticatedbackpacks:backpack, legs empty, feet minecraft:leather_boots"));

            alice.type("click 89 76", "wait 500");
            String state = alice.state();
            assertTrue(state.contains("armor: head minecraft:iron_helmet, chest sophisticatedbackpacks:backpack, legs empty, feet minecraft:iron_boots"), state);
            assertTrue(state.contains("inventory: 1=minecraft:leather_boots"), state);

            alice.type("click 320 76", "wait 500");
            assertTrue(alice.state().contains("armor: head minecraft:iron_helmet"));
            alice.type("wait 2000");
            state = alice.state();
            assertTrue(state.contains("armor: head minecraft:leather_helmet, chest sophisticatedbackpacks:backpack, legs empty, feet minecraft:leather_boots"), state);
            assertTrue(state.contains("inventory: 1=minecraft:iron_boots"), state);
        }
    }

    @Test
    void inSinglePlayerTheSwitchPutsTheSetOnThePlayersOwnItems(@TempDir Path dir) throws Exception {
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "chat /omnikey armorswitch on", "wait 300");
            // A copy of Default, then Default's set (the leather helmet worn) and the copy's (a turtle helmet).
            game.type("tap k", "tick 1", "click 272 76", "tick 1", "click 640 340", "tick 1", "click 89 76", "tick 1",
                    "wear leather_helmet", "click 178 76", "tick 1", "click 450 464", "tick 1", "tap escape", "tick 1",
                    "click 320 76", "tick 1", "wear turtle_helmet", "click 384 76", "tick 1", "click 450 464", "tick 1",
                    "tap escape", "tick 1", "give leather_helmet", "wait 2500", "click 89 76", "wait 500");
            String state = game.state();
            assertTrue(state.contains("armor: head minecraft:leather_helmet") && state.contains("inventory: 1=minecraft:turtle_helmet"), state);
        }
    }

    @Test
    void aProfileSentToAnotherPlayerIsDeclinedThenAccepted(@TempDir Path dir) throws Exception {
        try (Game server = Game.server(dir.resolve("s"), "--port", "25613");
             Game alice = Game.client(dir.resolve("a"), "--username", "Alice", "--port", "25613");
             Game bob = Game.client(dir.resolve("b"), "--username", "Bob", "--port", "25613")) {
            server.type("omnikey sharing off");
            alice.type("join");
            bob.type("join");
            alice.await("This server's armor switch");
            bob.await("This server's armor switch");
            // Share, then where Bob's Share button stands when sharing is on: nothing is sent.
            alice.type("tap k", "tick 1", "click 1158 30", "wait 300", "tick 2", "click 945 284", "wait 500");
            alice.state();
            assertFalse(alice.printed().contains("Share: "));

            server.type("omnikey sharing on");
            alice.type("wait 2000", "tick 2", "click 945 284");
            alice.await("Share: SENT (Bob, Default)");
            // Bob's Share opens on Received: View, then Decline.
            bob.type("tap k", "tick 1", "click 1158 30", "tick 1", "click 951 248", "tick 1", "click 769 454");
            alice.await("Share: DECLINED (Bob, Default)");

            alice.type("wait 3000", "tick 2", "click 945 284");
            alice.await("Share: SENT (Bob, Default)");
            bob.type("wait 300", "tick 2", "click 951 248", "tick 1", "click 911 454");
            alice.await("Share: ACCEPTED (Bob, Default)");
            assertTrue(bob.state().contains("profile: profile_"));
            try (var files = Files.list(dir.resolve("b/config/omnikey/profiles"))) {
                assertEquals(2, files.count());
            }
        }
    }
}
