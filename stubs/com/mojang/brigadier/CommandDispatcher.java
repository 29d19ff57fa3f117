/*
 * Stand-in of brigadier's CommandDispatcher, for running the mod here without the game.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * The command tree, and the parser that runs a command line against it: the line is split into
 * words, each word matched to a child of the node reached so far (a literal of that word first,
 * else an argument that reads it), skipping nodes whose requirement the source fails; the command
 * of the node the last word reaches runs.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** An empty dispatcher. */
    public CommandDispatcher() {
    }

    /** Adds a command (merged into an existing one of the same word) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (no leading slash) for {@code source} and runs its command; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            while (cursor < input.length() && input.charAt(cursor) == ' ') cursor++;
            if (cursor >= input.length()) break;
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            String word = input.substring(cursor, end);
            CommandNode<S> next = null;
            String argumentError = null;
            CommandNode<S> literal = node.getChild(word);
            if (literal instanceof LiteralCommandNode && literal.canUse(source)) {
                next = literal;
            } else {
                for (CommandNode<S> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        argumentError = e.getRawMessage();
                    }
                }
            }
            if (next == null) {
                String message = node == root ? "Unknown command"
                        : argumentError != null ? argumentError : "Incorrect argument for command";
                throw new CommandSyntaxException(message, input, cursor);
            }
            node = next;
            cursor = end;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
