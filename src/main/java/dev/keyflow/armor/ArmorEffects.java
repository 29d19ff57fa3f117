/*
 * Emits the particle pattern and sound for each ArmorEffect through a Sink, so the caller decides
 * where particles and sounds actually go. play works from a base y and a height. Whole-body bursts
 * sit at mid-height, and per-slot bursts use at() with each ArmorSlot's height fraction. ring()
 * and the VOID loop place single particles with explicit velocities. When changed is empty, the
 * per-slot loops emit nothing, so NANITES and ARCANE play only their sound.
 */
package dev.keyflow.armor;

import java.util.Set;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * Armor-switch animations: particle bursts and a sound, emitted through a
 * small {@link Sink}.
 *
 * <p>Each effect is a one-shot around the player, weighted toward the actual
 * gear: {@code changed} is the set of slots this switch changed, and effects
 * land on their body heights, mapped onto the player's height by fraction.
 */
public final class ArmorEffects {

    /**
     * Static helpers only; no instances.
     */
    private ArmorEffects() {}

    /** Receives the particles and sound an effect emits. */
    public interface Sink {
        /**
         * burst takes a count with three per-axis values and a speed for clustered emissions,
         * while one gives a single particle an explicit velocity.
         */
        void burst(ParticleOptions type, double x, double y, double z, int count,
                double dx, double dy, double dz, double speed);

        void one(ParticleOptions type, double x, double y, double z,
                double vx, double vy, double vz);

        void sound(SoundEvent sound, float volume, float pitch);
    }

    // Shared particle options, built once.
    private static final DustColorTransitionOptions NANITE = new DustColorTransitionOptions(
            new Vector3f(0.55f, 0.85f, 1.0f), new Vector3f(0.3f, 0.33f, 0.38f), 1.1f);
    /**
     * Built once and shared across calls, whereas FROST's ice option is created on every play.
     */
    private static final DustParticleOptions NANITE_RED = new DustParticleOptions(new Vector3f(0.8f, 0.12f, 0.1f), 1.0f);
    private static final DustParticleOptions ARC = new DustParticleOptions(new Vector3f(0.55f, 0.8f, 1.0f), 0.9f);

    /** Plays {@code effect} for one switch. {@code changed} may be empty. */
    public static void play(ArmorEffect effect, Sink sink, double x, double y, double z,
                            double height, Set<ArmorSlot> changed, RandomSource random) {
        if (effect == null || effect == ArmorEffect.NONE) return;
        // Whole-body anchor: for a height of 1.8, mid is y + 0.9.
        final double mid = y + height * 0.5;
        switch (effect) {
            case ELECTRIC -> {
                sink.burst(ParticleTypes.f_175830_, x, mid, z, 24, 0.3, height * 0.3, 0.3, 0.9);
                // Arcs on each changed piece.
                for (ArmorSlot s : changed) {
                    // Each changed slot gets its own cluster at its own height, so changing two
                    // pieces emits two sets of arcs.
                    double py = at(s, y, height);
                    sink.burst(ARC, x, py, z, 7, 0.28, 0.1, 0.28, 0.0);
                    sink.burst(ParticleTypes.f_175830_, x, py, z, 4, 0.25, 0.08, 0.25, 0.6);
                }
                sink.burst(ParticleTypes.f_123815_, x, mid, z, 8, 0.25, height * 0.25, 0.25, 0.06);
                sink.sound(SoundEvents.f_12089_, 0.2f, 1.9f);
            }
            case WATER -> {
                sink.burst(ParticleTypes.f_123769_, x, mid, z, 45, 0.32, height * 0.3, 0.32, 0.1);
                for (ArmorSlot s : changed) {
                    sink.burst(ParticleTypes.f_123804_, x, at(s, y, height), z, 5, 0.3, 0.05, 0.3, 0.0);
                }
                sink.burst(ParticleTypes.f_123772_, x, mid, z, 10, 0.3, height * 0.25, 0.3, 0.02);
                sink.sound(SoundEvents.f_12277_, 0.3f, 1.25f);
            }
            case FLAME -> {
                ring(sink, ParticleTypes.f_123744_, x, y + height * 0.45, z, 0.25, 24, 0.13, 0.0);
                for (ArmorSlot s : changed) {
                    sink.burst(ParticleTypes.f_123744_, x, at(s, y, height), z, 3, 0.25, 0.05, 0.25, 0.01);
                }
                sink.sound(SoundEvents.f_11874_, 0.3f, 1.3f);
            }
            case SOUL_FIRE -> {
                // With out 0 and up 0.06 this ring rises in place around the base, unlike FLAME's
                // ring, which spreads outward at 0.13 with no rise.
                ring(sink, ParticleTypes.f_123745_, x, y + 0.05, z, 0.55, 22, 0.0, 0.06);
                sink.burst(ParticleTypes.f_123746_, x, mid, z, 6, 0.3, height * 0.25, 0.3, 0.02);
                sink.sound(SoundEvents.f_12404_, 1.0f, 1.0f);
            }
            case FROST -> {
                sink.burst(ParticleTypes.f_175821_, x, mid, z, 40, 0.35, height * 0.3, 0.35, 0.04);
                // Created on every FROST play rather than shared.
                ItemParticleOption ice = new ItemParticleOption(ParticleTypes.f_123752_,
                        new ItemStack(Items.f_41980_));
                for (ArmorSlot s : changed) {
                    sink.burst(ice, x, at(s, y, height), z, 4, 0.25, 0.05, 0.25, 0.08);
                }
                sink.sound(SoundEvents.f_144200_, 0.8f, 1.2f);
            }
            case SMOKE -> {
                sink.burst(ParticleTypes.f_123759_, x, mid, z, 22, 0.32, height * 0.3, 0.32, 0.03);
                sink.burst(ParticleTypes.f_123762_, x, mid, z, 14, 0.3, height * 0.3, 0.3, 0.02);
                sink.sound(SoundEvents.f_11937_, 0.25f, 1.5f);
            }
            case VOID -> {
                // A swirl tightening as it rises, then a burst at the middle.
                int n = 36;
                // At 0.45 rad per step, the 36 particles sweep 15.75 rad, about two and a half
                // turns. t runs 0 to 1, so the radius shrinks from 0.65 to 0.40 while the height
                // climbs from y to y + height. Each velocity points back toward the axis at 0.03.
                for (int i = 0; i < n; i++) {
                    double a = i * 0.45;
                    double t = i / (double) (n - 1);
                    double r = 0.65 - 0.25 * t;
                    double px = x + Math.cos(a) * r;
                    double pz = z + Math.sin(a) * r;
                    sink.one(ParticleTypes.f_123789_, px, y + t * height, pz,
                            -Math.cos(a) * 0.03, 0.01, -Math.sin(a) * 0.03);
                }
                // Centered 0.5 below mid, so for height 1.8 it sits at y + 0.4.
                sink.burst(ParticleTypes.f_123760_, x, mid - 0.5, z, 26, 0.3, height * 0.25, 0.3, 0.7);
                sink.sound(SoundEvents.f_11757_, 0.3f, 1.3f);
            }
            case PETALS -> {
                // Starts 0.3 above the top, for example y + 2.1 for height 1.8, with a small
                // vertical spread.
                sink.burst(ParticleTypes.f_276452_, x, y + height + 0.3, z, 26, 0.55, 0.15, 0.55, 0.0);
                for (ArmorSlot s : changed) {
                    sink.burst(ParticleTypes.f_276452_, x, at(s, y, height), z, 3, 0.35, 0.05, 0.35, 0.0);
                }
                sink.sound(SoundEvents.f_271319_, 0.7f, 1.2f);
            }
            case NANITES -> {
                // Dust flecks from each changed piece.
                for (ArmorSlot s : changed) {
                    double py = at(s, y, height);
                    // The chest cluster gets twice the vertical spread of the other slots (0.16
                    // against 0.08).
                    sink.burst(NANITE, x, py, z, 14, 0.24, s == ArmorSlot.CHEST ? 0.16 : 0.08, 0.24, 0.0);
                    sink.burst(NANITE_RED, x, py, z, 4, 0.22, 0.08, 0.22, 0.0);
                    sink.burst(ParticleTypes.f_175829_, x, py, z, 3, 0.22, 0.06, 0.22, 0.0);
                }
                sink.sound(SoundEvents.f_11739_, 0.25f, 1.9f);
            }
            case ARCANE -> {
                // Runes with random outward velocities from each changed piece.
                for (ArmorSlot s : changed) {
                    double py = at(s, y, height);
                    // Fourteen runes per changed slot, each using fresh draws from random: the
                    // angle is 2π times a draw, the horizontal speed 0.9 plus 0.6 times a draw,
                    // and the vertical speed 0.8 times a draw minus 0.2.
                    for (int i = 0; i < 14; i++) {
                        double a = random.m_188500_() * Math.PI * 2;
                        double r = 0.9 + random.m_188500_() * 0.6;
                        sink.one(ParticleTypes.f_123809_, x, py, z,
                                Math.cos(a) * r, random.m_188500_() * 0.8 - 0.2, Math.sin(a) * r);
                    }
                }
                sink.sound(SoundEvents.f_11887_, 0.5f, 1.15f);
            }
            case STARLIGHT -> {
                sink.burst(ParticleTypes.f_123810_, x, mid, z, 12, 0.25, height * 0.25, 0.25, 0.04);
                for (ArmorSlot s : changed) {
                    sink.burst(ParticleTypes.f_175829_, x, at(s, y, height), z, 6, 0.3, 0.08, 0.3, 0.0);
                }
                sink.sound(SoundEvents.f_144243_, 1.0f, 1.3f);
            }
            case SCULK -> {
                ring(sink, ParticleTypes.f_235900_, x, y + 0.1, z, 0.55, 20, 0.0, 0.04);
                sink.burst(ParticleTypes.f_235900_, x, mid, z, 16, 0.3, height * 0.3, 0.3, 0.02);
                sink.burst(ParticleTypes.f_235898_, x, mid, z, 9, 0.35, height * 0.25, 0.35, 0.05);
                sink.sound(SoundEvents.f_215740_, 0.6f, 1.2f);
            }
            default -> { }
        }
    }

    /** Vertical anchor for one body slot on a player of this height. */
    static double at(ArmorSlot slot, double y, double height) {
        // A linear mapping onto the body: a fraction f on a player of height 1.8 lands at y +
        // 1.8f, so anchors scale with the player's height.
        return y + height * slot.heightFraction();
    }

    private static void ring(Sink sink, ParticleOptions particle, double x, double y, double z,
                             double r, int n, double out, double up) {
        for (int i = 0; i < n; i++) {
            // Evenly spaced points, for example 15 degrees apart for n = 24. The velocity is the
            // outward direction times out plus a constant up, so out 0 only lifts each particle.
            double a = Math.PI * 2 * i / n;
            double c = Math.cos(a), s = Math.sin(a);
            sink.one(particle, x + c * r, y, z + s * r, c * out, up, s * out);
        }
    }
}
