// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType extends NumberArgumentType<Integer>
{
    private IntegerArgumentType(int minimum, int maximum)
    {
        super("Integer", minimum, maximum);
    }

    public static IntegerArgumentType integer()
    {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min)
    {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max)
    {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name)
    {
        return context.getArgument(name, Integer.class);
    }

    @Override
    Integer read(StringReader reader) throws CommandSyntaxException
    {
        return reader.readInt();
    }
}
