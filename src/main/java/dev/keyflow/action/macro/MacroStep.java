package dev.keyflow.action.macro;

import dev.keyflow.api.action.IAction;

import java.util.Objects;

/**
 * A single step inside a {@link Macro}: an action paired with a pre-delay in milliseconds.
 */
public final class MacroStep {

    private final IAction action;
    private final long    delayMs;

    public MacroStep(IAction action, long delayMs) {
        this.action  = Objects.requireNonNull(action, "action");
        // Negative delays are clamped to zero
        this.delayMs = Math.max(0L, delayMs);
    }

    /** The action to execute at this step. */
    public IAction getAction()  {
        return action;
    }

    /**
     * Pre-delay before this step fires, in milliseconds.
     * Always &ge; 0.
     */
    public long getDelayMs() {
        return delayMs;
    }

    @Override
    public String toString() {
        return "MacroStep{delay=" + delayMs + "ms, action=" + action.getId() + "}";
    }
}
