/*
 * Generates a getter for Minecraft's private timer field, giving access to the Timer whose tick
 * length TimerAccessor reads and writes.
 */
package dev.keyflow.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Timer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor mixin for {@link Minecraft}'s private timer field.
 */
@Mixin(Minecraft.class)
public interface MinecraftAccessor {

    @Accessor("timer")
    Timer keyflow$getTimer();
}
