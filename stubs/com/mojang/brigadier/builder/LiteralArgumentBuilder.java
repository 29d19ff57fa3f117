/*
 * Stand-in of brigadier's LiteralArgumentBuilder, for running the mod here without the game.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

/** Builds a node matched by one exact word. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    /** A builder of the word {@code literal}. */
    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    /** A builder of the word {@code name}. */
    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    /** This builder. */
    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    /** The literal node with its children. */
    @Override
    public LiteralCommandNode<S> build() {
        return withChildren(new LiteralCommandNode<>(literal, getCommand(), getRequirement()));
    }
}
