package dev.keyflow.client.wheel;

import dev.keyflow.KeyFlowMod;
import dev.keyflow.config.KeyFlowSettings;
import dev.keyflow.mixin.MinecraftAccessor;
import dev.keyflow.mixin.TimerAccessor;
import dev.keyflow.timing.GameSpeed;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The wheel slowing the game while it is open.
 *
 * <p>The slowdown is applied through the client timer's {@code msPerTick}: raising it gives the
 * game fewer ticks per second, so every tick-driven system slows with it. GameSpeed keeps the
 * effective scale, which is what {@link #isActive} and the reset on failure read from.</p>
 *
 * <p>The target scale is ramped to over time rather than set at once.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class WheelTime {
    private WheelTime() {}

    private static long startedAt = -1;
    private static float target = 1f;
    private static boolean failureLogged;

    /**
     * The effect to use for this opening of the wheel. GameSpeed decides it from the setting,
     * whether a single-player world is running, and whether that world is open to LAN. When the
     * result is slow motion, the ramp starts now.
     */
    public static KeyFlowSettings.WheelTimeEffect begin(Minecraft mc) {
        KeyFlowSettings settings = KeyFlowSettings.getInstance();
        IntegratedServer server = mc.m_91092_();
        KeyFlowSettings.WheelTimeEffect effect = GameSpeed.effective(settings.getWheelTimeEffect(),
                mc.m_91091_() && server != null, server != null && server.m_6992_());
        if (effect == KeyFlowSettings.WheelTimeEffect.SLOW_MOTION) {
            startedAt = Util.m_137550_();
            target = settings.getWheelSlowMotionScale();
        }
        return effect;
    }

    /** Advance the ramp by one frame. Harmless to call when nothing is slowing. */
    public static void frame() {
        if (startedAt < 0) {
            return;
        }
        apply(GameSpeed.ramp(target, Util.m_137550_() - startedAt));
    }

    /**
     * Give the game back its normal speed. Called whether or not the ramp finished.
     */
    public static void end() {
        startedAt = -1;
        if (GameSpeed.isSlowed()) {
            apply(1f);
        }
    }

    /** Whether the game is, or is still on its way to being, slowed. */
    public static boolean isActive() {
        return startedAt >= 0 || GameSpeed.isSlowed();
    }

    private static void apply(float scale) {
        GameSpeed.set(scale);
        try {
            TimerAccessor timer = (TimerAccessor) (Object)
                    ((MinecraftAccessor) Minecraft.m_91087_()).keyflow$getTimer();
            timer.keyflow$setMsPerTick(GameSpeed.msPerTick());
        } catch (RuntimeException | LinkageError e) {
            // If the timer cannot be reached, fall back to full speed instead of crashing, and
            // stop trying for this wheel opening.
            GameSpeed.reset();
            startedAt = -1;
            if (!failureLogged) {
                failureLogged = true;
                KeyFlowMod.LOGGER.error("[OmniKey] Could not change the client tick rate; slow motion is off", e);
            }
        }
    }
}
