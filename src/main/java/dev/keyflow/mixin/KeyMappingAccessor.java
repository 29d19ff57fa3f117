/*
 * Generates a getter and a setter for KeyMapping's private click count, so the code that cancels
 * a vanilla click can still count it for the mappings KeyFlow does not own, and VanillaKeyAction
 * can pulse a mapping's click.
 */
package dev.keyflow.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin for {@link KeyMapping}'s private click count field.
 */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {

    /** The number of clicks not yet consumed by the game. */
    @Accessor("clickCount")
    int getClickCount();

    /** Replaces the number of clicks not yet consumed by the game. */
    @Accessor("clickCount")
    void setClickCount(int count);
}
