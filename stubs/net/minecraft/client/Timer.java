/*
 * Stand-in of Minecraft 1.20.1's Timer (the client's tick clock), for running the mod here without
 * the game. msPerTick is the length of a client tick (50 ms at 20 ticks a second); the game loop
 * asks m_92525_ each frame how many ticks are due, so a longer msPerTick slows the game.
 */
package net.minecraft.client;

public class Timer {

    /** How far the current frame is into the next tick, 0 to 1. */
    public float f_92518_;
    /** Clock time of the last frame, in milliseconds. */
    private long lastMs;
    /** Length of one tick in milliseconds. */
    private float msPerTick;

    /** A clock running at ticksPerSecond, started at the given time in milliseconds. */
    public Timer(float ticksPerSecond, long nowMs) {
        this.msPerTick = 1000.0f / ticksPerSecond;
        this.lastMs = nowMs;
    }

    /** Advances the clock to timeMs and returns the number of whole ticks that passed. */
    public int m_92525_(long timeMs) {
        this.f_92518_ += (float) (timeMs - lastMs) / msPerTick;
        this.lastMs = timeMs;
        int ticks = (int) f_92518_;
        this.f_92518_ -= (float) ticks;
        return ticks;
    }

    /** Stand-in only: the length of one tick in milliseconds, for the printed state. */
    public float msPerTick() {
        return msPerTick;
    }
}
