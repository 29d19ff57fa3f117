/*
 * Stand-in of brigadier's CommandContext, for running the mod here without the game.
 */
package com.mojang.brigadier.context;

import java.util.Map;

/** A parsed command line: who runs it and the argument values by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    /** The context of a command run by {@code source}, with its parsed arguments. */
    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    /** Who runs the command. */
    public S getSource() {
        return source;
    }

    /** The value parsed for argument {@code name}; throws when there is none or it has another type. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        }
        return type.cast(value);
    }
}
