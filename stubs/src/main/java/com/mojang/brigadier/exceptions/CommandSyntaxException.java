// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.exceptions;

// A command that could not be read or run; carries the input and the cursor where it failed.
public class CommandSyntaxException extends Exception
{
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message)
    {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor)
    {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage()
    {
        String message = super.getMessage();
        if (input == null || cursor < 0)
            return message;
        int from = Math.max(0, cursor - 10);
        return message + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
