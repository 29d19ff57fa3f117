package dev.keyflow.timing;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handle for a single scheduled timer registered with {@link TimingScheduler}.
 *
 * <p>Timers are one-shot: once they fire (or are cancelled) they are removed
 * from the scheduler automatically. The associated callback runs at most once.</p>
 *
 * <p>Instances are thread-safe — {@link #cancel()} can be called from any thread
 * while the scheduler fires the callback.</p>
 */
public final class InputTimer {

    private final long fireAtMs;
    private final Runnable callback;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean fired = new AtomicBoolean(false);

    InputTimer(long fireAtMs, Runnable callback) {
        this.fireAtMs = fireAtMs;
        this.callback = callback;
    }

    /** @return {@code true} if the timer has passed its deadline. */
    boolean isExpired(long nowMs) {
        return nowMs >= fireAtMs;
    }

    /**
     * Attempt to execute the callback. If the timer was already cancelled or has
     * already fired, this is a no-op.
     */
    void fire() {
        if (!cancelled.get() && fired.compareAndSet(false, true)) {
            callback.run();
        }
    }

    /**
     * Prevent this timer from firing. Safe to call from any thread, including
     * after the timer has already fired (in which case it has no effect on the callback).
     */
    public void cancel() {
        cancelled.set(true);
    }

    /** @return {@code true} if {@link #cancel()} was called. */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /** @return {@code true} if the callback has been run (or attempted). */
    public boolean hasFired() {
        return fired.get();
    }
}
