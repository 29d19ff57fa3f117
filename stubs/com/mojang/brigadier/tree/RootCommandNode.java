/*
 * Stand-in of brigadier's RootCommandNode, for running the mod here without the game.
 */
package com.mojang.brigadier.tree;

/** The root of a command tree; its children are the commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    /** An empty root. */
    public RootCommandNode() {
        super(null, s -> true);
    }

    /** The root has no name. */
    @Override
    public String getName() {
        return "";
    }
}
