/*
 * Holds a named macro as a fixed, ordered list of steps, copied at construction so later changes
 * to the caller's list never reach it.
 */
package dev.keyflow.action.macro;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered sequence of macro steps.
 */
public final class Macro {

    private final String name;
    private final List<MacroStep> steps;

    public Macro(String name, List<MacroStep> steps) {
        this.name   = Objects.requireNonNull(name,  "name");
        // List.copyOf throws NullPointerException on any null element, so every stored step is
        // non-null.
        this.steps  = Collections.unmodifiableList(List.copyOf(Objects.requireNonNull(steps, "steps")));
    }

    public String getName() {
        return name;
    }

    /** Ordered, immutable list of steps. */
    public List<MacroStep> getSteps() {
        return steps;
    }

    public boolean isEmpty() {
        return steps.isEmpty();
    }

    @Override
    public String toString() {
        return "Macro{name='" + name + "', steps=" + steps.size() + "}";
    }
}
