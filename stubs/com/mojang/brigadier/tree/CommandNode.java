/*
 * Stand-in of brigadier's CommandNode, for running the mod here without the game.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** A node of the command tree: its children, the command it runs, and who may use it. */
public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    /** A node running {@code command} (null: none) for sources that pass {@code requirement}. */
    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    /** The node's name: its literal word, or its argument's name. */
    public abstract String getName();

    /** The command run when the input ends at this node, or null. */
    public Command<S> getCommand() {
        return command;
    }

    /** Whether {@code source} may use this node; a node it may not use is as if absent. */
    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The children, in the order they were added. */
    public Collection<CommandNode<S>> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    /** The child named {@code name}, or null. */
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /** Adds a child; one with the name of an existing child is merged into it (its command and children added). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> child : node.getChildren()) existing.addChild(child);
    }
}
