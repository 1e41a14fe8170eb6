// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.context;

import java.util.Map;

// The source, the whole input and the arguments read for one command.
public class CommandContext<S>
{
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments)
    {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource()
    {
        return source;
    }

    public String getInput()
    {
        return input;
    }

    public <V> V getArgument(String name, Class<V> type)
    {
        Object value = arguments.get(name);
        if (value == null)
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        return type.cast(value);
    }
}
