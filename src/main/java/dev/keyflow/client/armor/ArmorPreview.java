/*
 * Plays an armor effect as a timed local preview: start saves the camera, switches to the back
 * third-person view, ends the frost effect and plays particles and sounds through a Sink that
 * spawns them only in the client level. Callers poll active(), which calls stop() once the
 * deadline passes; stop restores the camera and frost. The state is static, so only one preview
 * runs at a time.
 */
package dev.keyflow.client.armor;

import dev.keyflow.armor.ArmorEffect;
import dev.keyflow.armor.ArmorEffects;
import dev.keyflow.armor.ArmorSlot;
import dev.keyflow.client.gui.KeyFlowScreen;
import dev.keyflow.client.gui.theme.Frost;

import java.util.EnumSet;

import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * A short third-person preview of an armor effect, played locally at the player
 * for {@link #DURATION_MS} milliseconds before the previous camera is restored.
 */
public final class ArmorPreview {

    static final long DURATION_MS = 1800L;

    /**
     * Does nothing without a player, a level or a real effect, so no camera is changed in those
     * cases.
     */
    public static void start(ArmorEffect effect) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel level = mc.f_91073_;
        if (player == null || level == null || effect == null || effect == ArmorEffect.NONE) {
            return;
        }
        // Captured once, so a repeated start still restores the original camera.
        if (until < 0) previousCamera = mc.f_91066_.m_92176_();
        mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        Frost.end();
        // A start at clock 10000 sets until to 11800, and active() stays true until the clock
        // reaches 11800; a repeated start pushes the deadline out.
        until = Util.m_137550_() + DURATION_MS;
        RandomSource random = player.m_217043_();
        // Every particle and sound goes to the local level only, so nobody else sees or hears the
        // preview.
        ArmorEffects.play(effect, new ArmorEffects.Sink() {
            @Override
            public void burst(ParticleOptions p, double x, double y, double z,
                              int count, double dx, double dy, double dz, double speed) {
                // Spawns count particles, each offset from x, y, z by a random value scaled by dx,
                // dy and dz, with velocities scaled by speed; a count of zero spawns none.
                for (int i = 0; i < count; i++) {
                    level.m_7106_(p,
                            x + random.m_188583_() * dx,
                            y + random.m_188583_() * dy,
                            z + random.m_188583_() * dz,
                            random.m_188583_() * speed,
                            random.m_188583_() * speed,
                            random.m_188583_() * speed);
                }
            }

            @Override
            public void one(ParticleOptions p, double x, double y, double z,
                            double vx, double vy, double vz) {
                level.m_7106_(p, x, y, z, vx, vy, vz);
            }

            // PLAYERS, so the players volume slider in the sound settings applies.
            @Override
            public void sound(SoundEvent sound, float volume, float pitch) {
                level.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        sound, SoundSource.PLAYERS, volume, pitch, false);
            }
        }, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_20206_(),
                EnumSet.allOf(ArmorSlot.class), random);
    }

    public static void stop() {
        // Returns early when no preview is running, so repeated calls are harmless.
        if (until < 0) return;
        until = -1;
        Minecraft mc = Minecraft.m_91087_();
        if (previousCamera != null) mc.f_91066_.m_92157_(previousCamera);
        previousCamera = null;
        // The frost was cleared on the way in; put it back only while the settings screen is open.
        if (mc.f_91080_ instanceof KeyFlowScreen) Frost.begin();
    }


    /**
     * Minus one means idle; otherwise this is the deadline on the same clock that start reads.
     */
    private static long until = -1;
    private static CameraType previousCamera;

    private ArmorPreview() {}

    /**
     * Polling has a side effect: the first call after the deadline ends the preview.
     */
    public static boolean active() {
        if (until < 0) return false;
        if (Util.m_137550_() >= until) {
            stop();
            return false;
        }
        return true;
    }

}
