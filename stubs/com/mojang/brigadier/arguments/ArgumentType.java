/*
 * Stand-in of brigadier's ArgumentType, for running the mod here without the game.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** How one argument of a command is read. Arguments here are single words of the command line. */
public interface ArgumentType<T> {
    /** Reads the argument from its word; throws with the reason when the word does not fit. */
    T parse(String word) throws CommandSyntaxException;
}
