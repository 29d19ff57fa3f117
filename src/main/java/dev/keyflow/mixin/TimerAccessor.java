/*
 * Generates a getter and a setter for Timer's private msPerTick field; @Mutable lets the setter
 * write the field even when it is declared final.
 */
package dev.keyflow.mixin;

import net.minecraft.client.Timer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin for {@link Timer}'s private {@code msPerTick} field.
 */
@Mixin(Timer.class)
public interface TimerAccessor {

    @Accessor("msPerTick")
    float keyflow$getMsPerTick();

    @Mutable
    @Accessor("msPerTick")
    void keyflow$setMsPerTick(float value);
}
