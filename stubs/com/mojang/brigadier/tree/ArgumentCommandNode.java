/*
 * Stand-in of brigadier's ArgumentCommandNode, for running the mod here without the game.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.function.Predicate;

/** A node matched by a word its argument type can read; the value is kept under the node's name. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;

    /** The argument {@code name} read as {@code type}. */
    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.name = name;
        this.type = type;
    }

    /** How the argument is read. */
    public ArgumentType<T> getType() {
        return type;
    }

    /** The argument's name. */
    @Override
    public String getName() {
        return name;
    }
}
