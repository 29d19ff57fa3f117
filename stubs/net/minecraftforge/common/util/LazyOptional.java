/*
 * Stand-in of Minecraft Forge's LazyOptional, for running the mod here without the game.
 */
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

/** A capability lookup result: a value made on first use, or nothing. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<T> supplier;
    private T value;
    private boolean resolved;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    /** A result whose value the supplier makes on first use. */
    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    /** No value. */
    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** The value, made now if needed, or an empty Optional. */
    public synchronized Optional<T> resolve() {
        if (supplier == null) {
            return Optional.empty();
        }
        if (!resolved) {
            value = supplier.get();
            resolved = true;
        }
        return Optional.ofNullable(value);
    }
}
