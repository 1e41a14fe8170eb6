// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

// A number argument that must lie between a minimum and a maximum; kind names it in the errors.
abstract class NumberArgumentType<T extends Comparable<T>> implements ArgumentType<T>
{
    private final String kind;
    private final T minimum;
    private final T maximum;

    NumberArgumentType(String kind, T minimum, T maximum)
    {
        this.kind = kind;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    abstract T read(StringReader reader) throws CommandSyntaxException;

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        T result = read(reader);
        boolean low = result.compareTo(minimum) < 0;
        if (low || result.compareTo(maximum) > 0)
        {
            reader.setCursor(start);
            throw reader.error(kind + " must not be " + (low ? "less than " + minimum : "more than " + maximum) + ", found " + result);
        }
        return result;
    }
}
