/*
 * Stand-in of brigadier's LiteralCommandNode, for running the mod here without the game.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

/** A node matched by one exact word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    /** The node of the word {@code literal}. */
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    /** The word. */
    @Override
    public String getName() {
        return literal;
    }
}
