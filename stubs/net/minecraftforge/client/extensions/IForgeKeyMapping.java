/*
 * Stand-in of Minecraft Forge's IForgeKeyMapping (what Forge adds to KeyMapping), for running the
 * mod here without the game.
 */
package net.minecraftforge.client.extensions;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public interface IForgeKeyMapping {

    /** The key the mapping is bound to now. */
    InputConstants.Key getKey();

    /** When the mapping is active. */
    IKeyConflictContext getKeyConflictContext();

    /** The modifier the mapping needs by default. */
    KeyModifier getDefaultKeyModifier();

    /** The modifier the mapping needs now. */
    KeyModifier getKeyModifier();

    /** Binds the mapping to this modifier and key. */
    void setKeyModifierAndCode(KeyModifier keyModifier, InputConstants.Key keyCode);

    /** Whether the key is this mapping's key and the mapping's context and modifier are active. */
    default boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return keyCode != null && !keyCode.equals(InputConstants.f_84822_) && keyCode.equals(getKey())
                && getKeyConflictContext().isActive()
                && getKeyModifier().isActive(getKeyConflictContext());
    }
}
