/*
 * Stand-in of brigadier's ArgumentBuilder, for running the mod here without the game.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Builds a command node: its children, its command and its requirement. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    /** This builder, as its own type. */
    protected abstract T getThis();

    /** Adds the node {@code argument} builds as a child. */
    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return getThis();
    }

    /** The command run when the input ends at this node. */
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** Only sources passing {@code requirement} may use this node (and all below it). */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** The command set with {@link #executes}, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** The requirement set with {@link #requires}. */
    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** Adds the children to the built {@code node}. */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        for (CommandNode<S> argument : arguments) node.addChild(argument);
        return node;
    }

    /** Builds the node with its children. */
    public abstract CommandNode<S> build();
}
