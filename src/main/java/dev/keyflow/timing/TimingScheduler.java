package dev.keyflow.timing;

import dev.keyflow.KeyFlowMod;

import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Central scheduler for driving {@link InputTimer timers}.
 *
 * <p>Timers are driven from two client-side pulses:</p>
 * <ul> <li>{@link TickEvent.ClientTickEvent} ({@code START} phase)</li> <li>{@link TickEvent.RenderTickEvent}
 * ({@code START} phase)</li> </ul>
 */
public class TimingScheduler {

    public static final java.util.function.LongSupplier MONOTONIC_MS =
            () -> System.nanoTime() / 1_000_000L;

    private static final TimingScheduler INSTANCE = new TimingScheduler(MONOTONIC_MS);

    public static TimingScheduler getInstance() {
        return INSTANCE;
    }

    private final CopyOnWriteArrayList<InputTimer> activeTimers = new CopyOnWriteArrayList<>();
    // Volatile so a test-driven clock swap is visible to the game thread if needed.
    private volatile java.util.function.LongSupplier clock;

    /**
     * Creates a scheduler driven by {@code clock}; {@code null} falls back to monotonic time.
     * Lets unit tests drive timers with a simulated clock instead of waiting in real time.
     */
    public TimingScheduler(java.util.function.LongSupplier clock) {
        this.clock = clock != null ? clock : MONOTONIC_MS;
    }

    /** @return current clock time in milliseconds. */
    public long now() {
        return clock.getAsLong();
    }

    /**
     * Exposes the scheduler's clock so detectors driven by the same timer share a timebase.
     */
    public java.util.function.LongSupplier clock() {
        return this::now;
    }

    /**
     * Schedule {@code callback} to run after {@code delayMs} milliseconds.
     *
     * <p>The callback runs at most once, during {@link #tick()}.</p>
     *
     * @param delayMs delay in milliseconds; &le;&nbsp;0 fires on the next tick.
     * @param callback the work to execute when the timer expires.
     * @return a handle that can cancel the timer before it fires.
     */
    public InputTimer schedule(long delayMs, Runnable callback) {
        InputTimer timer = new InputTimer(now() + delayMs, callback);
        activeTimers.add(timer);
        return timer;
    }

    /**
     * Cancel a pending timer. Does nothing for {@code null}.
     */
    public void cancel(InputTimer timer) {
        if (timer != null) {
            timer.cancel();
            activeTimers.remove(timer);
        }
    }

    /**
     * Drive all registered timers against the current clock time.
     */
    public void tick() {
        tickAt(now());
    }

    /**
     * Install a simulated clock so tests can fast-forward through hold thresholds without real waiting.
     * Passing {@code null} restores {@link System#nanoTime()}-based monotonic time.
     */
    public void setClockForTesting(java.util.function.LongSupplier clock) {
        this.clock = clock != null ? clock : MONOTONIC_MS;
    }

    /**
     * Clear all pending timers — test-only. Production code should cancel individually via {@link #cancel(InputTimer)}.
     */
    public void clearForTesting() {
        activeTimers.clear();
    }

    /**
     * Drive all registered timers against a specific clock point. Used by tests and by the {@link #tick()}
     * wrapper.
     */
    public void tickAt(long now) {
        java.util.Iterator<InputTimer> it = activeTimers.iterator();
        while (it.hasNext()) {
            InputTimer timer = it.next();
            if (timer.isCancelled()) {
                activeTimers.remove(timer);
                continue;
            }
            if (timer.isExpired(now)) {
                // Remove before firing so a failing callback cannot leave the timer registered.
                activeTimers.remove(timer);
                try {
                    timer.fire();
                } catch (Exception e) {
                    KeyFlowMod.LOGGER.error("[OmniKey] Timer callback threw an exception", e);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Forge event hooks
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event == null || event.phase == TickEvent.Phase.START) {
            tick();
        }
    }

    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event == null || event.phase == TickEvent.Phase.START) {
            tick();
        }
    }
}
