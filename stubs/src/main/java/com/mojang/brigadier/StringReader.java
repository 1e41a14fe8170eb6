// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Function;

public class StringReader
{
    private final String string;
    private int cursor;

    public StringReader(String string)
    {
        this.string = string;
    }

    public StringReader(StringReader other)
    {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public String getString()
    {
        return string;
    }

    public int getCursor()
    {
        return cursor;
    }

    public void setCursor(int cursor)
    {
        this.cursor = cursor;
    }

    public String getRemaining()
    {
        return string.substring(cursor);
    }

    public boolean canRead(int length)
    {
        return cursor + length <= string.length();
    }

    public boolean canRead()
    {
        return canRead(1);
    }

    public char peek()
    {
        return string.charAt(cursor);
    }

    public char read()
    {
        return string.charAt(cursor++);
    }

    public void skip()
    {
        cursor++;
    }

    // An error at the cursor.
    public CommandSyntaxException error(String message)
    {
        // Brigadier's StringReader has no such method; there, errors come from the built-in
        // exception types with the reader as context.
        return new CommandSyntaxException(message, string, cursor);
    }

    private String readWhile(String allowed)
    {
        int start = cursor;
        while (canRead() && allowed.indexOf(peek()) >= 0)
            skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException
    {
        return readNumber("integer", Integer::parseInt);
    }

    public double readDouble() throws CommandSyntaxException
    {
        return readNumber("double", Double::parseDouble);
    }

    // A number: the run of digits, signs and points at the cursor.
    private <T> T readNumber(String kind, Function<String, T> parse) throws CommandSyntaxException
    {
        int start = cursor;
        String number = readWhile("0123456789-.");
        if (number.isEmpty())
            throw error("Expected " + kind);
        try
        {
            return parse.apply(number);
        }
        catch (NumberFormatException e)
        {
            cursor = start;
            throw error("Invalid " + kind + " '" + number + "'");
        }
    }

    public String readUnquotedString()
    {
        return readWhile("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.+");
    }

    // A "quoted" or 'quoted' string with backslash escapes, or an unquoted one.
    public String readString() throws CommandSyntaxException
    {
        if (!canRead() || peek() != '"' && peek() != '\'')
            return readUnquotedString();
        char quote = read();
        StringBuilder result = new StringBuilder();
        boolean escaped = false;
        while (canRead())
        {
            char c = read();
            if (escaped)
            {
                if (c != quote && c != '\\')
                {
                    cursor--;
                    throw error("Invalid escape sequence '" + c + "' in quoted string");
                }
                result.append(c);
                escaped = false;
            }
            else if (c == '\\')
                escaped = true;
            else if (c == quote)
                return result.toString();
            else
                result.append(c);
        }
        throw error("Unclosed quoted string");
    }

    public boolean readBoolean() throws CommandSyntaxException
    {
        int start = cursor;
        String value = readString();
        if (value.isEmpty())
            throw error("Expected bool");
        if (value.equals("true") || value.equals("false"))
            return value.equals("true");
        cursor = start;
        throw error("Invalid bool, expected true or false but found '" + value + "'");
    }
}
