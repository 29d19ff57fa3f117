/*
 * Stand-in of Minecraft 1.20.1's RandomSource, for running the mod here without the game.
 */
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers, backed here by java.util.Random. */
public interface RandomSource {
    /** create: a new randomly seeded source. */
    static RandomSource m_216327_() {
        Random random = new Random();
        return new RandomSource() {
            @Override
            public double m_188500_() {
                return random.nextDouble();
            }

            @Override
            public double m_188583_() {
                return random.nextGaussian();
            }
        };
    }

    /** nextDouble: uniform in [0, 1). */
    double m_188500_();

    /** nextGaussian: normal with mean 0 and deviation 1. */
    double m_188583_();
}
