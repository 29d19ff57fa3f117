/*
 * J3: in the key modal of G, a double tap bound to hotbar slot 3, Shift+G to a command, a hold with
 * its trigger flipped, a second action stacked on the tap, the combo G+H, a pin, a move to J and
 * the key mode Exclusive are saved in the profile; "Reset key" clicked twice clears G again.
 * The hold moved to J keeps its flipped trigger (a move used to drop it).
 */
package dev.keyflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyModalTest {

    /** "keyCode modifiers type actionId [holdTrigger]" of every binding and combo in a saved profile. */
    static Set<String> bindings(JsonObject profile) {
        Set<String> out = new HashSet<>();
        for (String list : new String[] {"bindings", "combos"}) {
            if (!profile.has(list)) continue;
            for (JsonElement e : profile.getAsJsonArray(list)) {
                JsonObject b = e.getAsJsonObject();
                out.add(b.get("keyCode") + " " + (b.has("modifiers") ? b.get("modifiers").getAsInt() : 0) + " "
                        + b.get("interactionType").getAsString() + " " + b.get("actionId").getAsString()
                        + (b.has("holdTrigger") ? " " + b.get("holdTrigger").getAsString() : ""));
            }
        }
        return out;
    }

    static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void editsOnGAreSavedAndResetKeyClearsThem(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/omnikey/profiles/default.json");
        try (Game game = Game.client(dir)) {
            game.type("join", "tap k", "tick 2", "click 268 390", "tick 2",
                    // Double tap: hotbar slot 3.
                    "click 520 334", "tick 2", "type slot 3", "tick 1", "tap enter", "tick 2",
                    // Shift + key: a new command.
                    "click 620 274", "tick 2", "click 520 328", "tick 2", "type command", "tick 1",
                    "click 420 352", "tick 2", "type time set day", "tap enter", "tick 2",
                    // Medium hold: slot 5, then its trigger flipped.
                    "click 345 290", "tick 2", "click 520 386", "tick 2", "type slot 5", "tick 1", "tap enter",
                    "tick 2", "click 952 401", "tick 2",
                    // Tap: slot 7, and slot 8 stacked with its plus.
                    "click 260 304", "tick 2", "click 520 358", "tick 2", "type slot 7", "tick 1", "tap enter",
                    "tick 2", "click 1007 358", "tick 2", "type slot 8", "tick 1", "tap enter", "tick 2",
                    // Combo G + H: slot 9.
                    "click 443 304", "tick 2", "click 500 358", "tick 2", "press g", "press h", "tick 1",
                    "release h", "release g", "tick 2", "type slot 9", "tick 1", "tap enter", "tick 2",
                    // Pin the double tap, key mode Exclusive, move the hold to J.
                    "click 1014 191", "tick 2", "click 945 108", "tick 2", "click 986 251", "tick 2", "tap j", "tick 2",
                    "tap escape", "tick 2", "tap escape", "tick 2");
            assertTrue(game.state().contains("screen: none"));
            JsonObject saved = read(file);
            Set<String> b = bindings(saved);
            for (String expected : new String[] {"71 0 DOUBLE_TAP keyflow:hotbar_3", "74 0 HOLD_MEDIUM keyflow:hotbar_5 ON_REACH",
                    "71 0 SINGLE_TAP keyflow:hotbar_7", "71 0 SINGLE_TAP keyflow:hotbar_8", "71 0 COMBO keyflow:hotbar_9"}) {
                assertTrue(b.contains(expected), expected + " in " + b);
            }
            assertTrue(b.stream().anyMatch(s -> s.startsWith("71 1 SINGLE_TAP keyflow:cmd:")), b.toString());
            assertTrue(Files.readString(file).contains("\"/time set day\""));
            assertEquals("EXCLUSIVE", saved.getAsJsonObject("keyModes").get("71").getAsString());
            assertEquals("keyflow:hotbar_3", saved.getAsJsonArray("pins").get(0).getAsJsonObject().get("actionId").getAsString());

            game.type("tap k", "tick 2", "click 268 390", "tick 2", "click 330 616", "tick 1", "click 330 616", "tick 2",
                    "tap escape", "tick 2", "tap escape", "tick 2");
            assertTrue(game.state().contains("screen: none"));
            saved = read(file);
            assertFalse(bindings(saved).stream().anyMatch(s -> s.startsWith("71 ")), bindings(saved).toString());
            assertFalse(saved.has("keyModes") && saved.getAsJsonObject("keyModes").has("71"));
            assertTrue(!saved.has("pins") || saved.getAsJsonArray("pins").isEmpty());
        }
    }
}
