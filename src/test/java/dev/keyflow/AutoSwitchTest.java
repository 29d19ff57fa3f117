/*
 * J8: a rule made in the rule editor (any of: held bow, the nether, creative) switches to its
 * profile while it matches and back to the base profile when it stops; a manual switch away is
 * honoured while the rule keeps matching, also when a screen rule listed first matches too. A rule on
 * the inventory screen switches while E has it open.
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoSwitchTest {

    @Test
    void ruleFromTheEditorSwitchesByItemDimensionAndGameMode(@TempDir Path dir) throws Exception {
        Game.profile(dir, "pvp", "{\"id\":\"pvp\",\"displayName\":\"PvP\",\"bindings\":[]}");
        try (Game game = Game.client(dir)) {
            // PvP active (its tab shows the rule button), then the rule editor: Any of three rows.
            game.type("join", "tick 2", "tap grave.accent", "tick 1", "tap 2", "tick 1", "tap k", "tick 2",
                    "click 284 76", "tick 2", "type minecraft:bow", "click 509 126",
                    "click 337 208", "tick 1", "click 320 210", "click 320 210", "click 320 210", "click 320 210",
                    "type minecraft:the_nether", "tick 1", "click 337 248", "tick 1", "click 320 250", "type creative",
                    "tick 1", "click 993 628", "tick 1", "click 88 76", "tick 1", "tap escape", "tick 2");
            assertTrue(game.state().contains("profile: default"));
            String[][] steps = {{"hold bow", "pvp"}, {"hold nothing", "default"}, {"dimension the_nether", "pvp"},
                    {"dimension overworld", "default"}, {"gamemode creative", "pvp"}, {"gamemode survival", "default"}};
            for (String[] step : steps) {
                game.type(step[0], "tick 5", "wait 300", "tick 5");
                String state = game.state();
                assertTrue(state.contains("profile: " + step[1]), step[0] + "\n" + state);
            }
            // A manual switch away while the bow is held stays.
            game.type("hold bow", "tick 5", "wait 300", "tick 5", "tap grave.accent", "tick 1", "tap 1",
                    "tick 5", "wait 300", "tick 5");
            assertTrue(game.state().contains("profile: default"));
        }
    }

    @Test
    void aScreenRuleSwitchesWhileTheInventoryIsOpen(@TempDir Path dir) throws Exception {
        Game.profile(dir, "bag", "{\"id\":\"bag\",\"displayName\":\"Bag\",\"bindings\":[],"
                + "\"autoRule\":{\"combiner\":\"ANY\",\"conditions\":[{\"type\":\"SCREEN\",\"value\":\"InventoryScreen\"}]}}");
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "tap e", "tick 5", "wait 300", "tick 5");
            String open = game.state();
            assertTrue(open.contains("screen: net.minecraft.client.gui.screens.inventory.InventoryScreen") && open.contains("profile: bag"), open);
            game.type("tap escape", "tick 5", "wait 300", "tick 5");
            String closed = game.state();
            assertTrue(closed.contains("screen: none") && closed.contains("profile: default"), closed);
        }
    }

    @Test
    void aManualSwitchAwayStaysWhenAScreenRuleListedFirstMatchesToo(@TempDir Path dir) throws Exception {
        Game.profile(dir, "wheel", "{\"id\":\"wheel\",\"displayName\":\"Wheel\",\"bindings\":[],"
                + "\"autoRule\":{\"combiner\":\"ANY\",\"conditions\":[{\"type\":\"SCREEN\",\"value\":\"QuickProfileWheelScreen\"}]}}");
        Game.profile(dir, "pvp", "{\"id\":\"pvp\",\"displayName\":\"PvP\",\"bindings\":[],"
                + "\"autoRule\":{\"combiner\":\"ANY\",\"conditions\":[{\"type\":\"HELD_ITEM\",\"value\":\"minecraft:bow\"}]}}");
        Files.writeString(dir.resolve("config/omnikey/settings.json"), "{\"autoProfileOrder\":[\"wheel\",\"pvp\"]}");
        try (Game game = Game.client(dir)) {
            game.type("join", "tick 2", "hold bow", "tick 5", "wait 300", "tick 5");
            assertTrue(game.state().contains("profile: pvp"));
            game.type("tap grave.accent", "tick 1", "tap 1", "tick 5", "wait 300", "tick 5");
            assertTrue(game.state().contains("profile: default"));
        }
    }
}
