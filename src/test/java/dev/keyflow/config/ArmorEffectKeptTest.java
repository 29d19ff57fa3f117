/*
 * J17: an armor set without pieces keeps the effect chosen for it, in the profile and through a
 * save and load of the profile file.
 */
package dev.keyflow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.keyflow.armor.ArmorEffect;
import dev.keyflow.armor.ArmorSet;
import dev.keyflow.profile.Profile;

import org.junit.jupiter.api.Test;

class ArmorEffectKeptTest {

    @Test
    void aSetWithoutPiecesKeepsItsEffect() {
        Profile profile = new Profile("pvp", "PvP");
        profile.setArmorSet(ArmorSet.empty().withEffect(ArmorEffect.FLAME));
        assertEquals(ArmorEffect.FLAME, profile.getArmorSet().effect());
        ArmorSet loaded = ConfigSerializer.toArmorSet(ConfigSerializer.toArmorData(profile.getArmorSet()), "pvp");
        assertEquals(ArmorEffect.FLAME, loaded.effect());

        profile.setArmorSet(ArmorSet.empty());
        assertNull(profile.getArmorSet());
    }
}
