// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// How far a command was read: the nodes passed, the arguments, and the errors of the children that failed next.
public class ParseResults<S>
{
    record Parsed<S>(CommandNode<S> node, int start, int end)
    {
    }

    final S source;
    final Map<String, Object> arguments;
    final List<Parsed<S>> nodes;
    final StringReader reader;
    final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(S source, Map<String, Object> arguments, List<Parsed<S>> nodes, StringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions)
    {
        this.source = source;
        this.arguments = arguments;
        this.nodes = nodes;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    ParseResults<S> then(CommandNode<S> node, int start, Map<String, Object> arguments, StringReader reader)
    {
        List<Parsed<S>> path = new ArrayList<>(nodes);
        path.add(new Parsed<>(node, start, reader.getCursor()));
        return new ParseResults<>(source, arguments, path, reader, Map.of());
    }
}
