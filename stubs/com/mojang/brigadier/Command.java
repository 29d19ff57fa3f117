/*
 * Stand-in of brigadier's Command, for running the mod here without the game.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs; returns a result count (1 for success). */
@FunctionalInterface
public interface Command<S> {
    /** Runs the command in its parsed context. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
