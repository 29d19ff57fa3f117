/*
 * Stand-in of brigadier's CommandSyntaxException, for running the mod here without the game.
 */
package com.mojang.brigadier.exceptions;

/** A command line that does not parse or cannot run; the message shows where the input went wrong. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    /** An error with no input position. */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** An error at {@code cursor} in {@code input}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, followed as in brigadier by the position and up to 10 characters of input before it. */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (input == null || cursor < 0) return message;
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return message + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }

    /** The message without the position. */
    public String getRawMessage() {
        return super.getMessage();
    }
}
