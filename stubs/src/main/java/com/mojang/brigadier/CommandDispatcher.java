// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

// Reads a command along the tree (a matching literal before the arguments; among the ways
// that read on, one that reads the whole input wins), then runs the last node's command.
public class CommandDispatcher<S>
{
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command)
    {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source)
    {
        StringReader reader = new StringReader(command);
        return parseNodes(root, reader, new ParseResults<>(source, Map.of(), List.of(), reader, Map.of()));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, ParseResults<S> soFar)
    {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int start = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original))
        {
            if (!child.canUse(soFar.source))
                continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(soFar.arguments);
            try
            {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
            }
            catch (CommandSyntaxException e)
            {
                errors.put(child, e);
                continue;
            }
            ParseResults<S> parsed = soFar.then(child, start, arguments, reader);
            if (reader.canRead(2))
            {
                reader.skip();
                potentials.add(parseNodes(child, reader, parsed));
            }
            else
                potentials.add(parsed);
        }
        if (potentials.isEmpty())
            return new ParseResults<>(soFar.source, soFar.arguments, soFar.nodes, original, errors);
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(result -> result.reader.canRead())
                .thenComparing(result -> !result.exceptions.isEmpty()));
        return potentials.get(0);
    }

    public int execute(String input, S source) throws CommandSyntaxException
    {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException
    {
        if (parse.reader.canRead())
        {
            if (parse.exceptions.size() == 1)
                throw parse.exceptions.values().iterator().next();
            throw parse.reader.error(parse.nodes.isEmpty() ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
        }
        // Runs only the last node's command, once, and returns its value; Brigadier's execute also
        // follows redirects and forks, which this stub has none of.
        Command<S> command = parse.nodes.isEmpty() ? null : parse.nodes.get(parse.nodes.size() - 1).node().getCommand();
        if (command == null)
            throw parse.reader.error("Unknown or incomplete command, see below for error");
        return command.run(new CommandContext<>(parse.source, parse.reader.getString(), parse.arguments));
    }

    // Suggestions for the word at the end of the input, from the children of the node before it.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse)
    {
        String input = parse.reader.getString();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParseResults.Parsed<S> parsed : parse.nodes)
        {
            if (parsed.end() >= input.length())
            {
                start = parsed.start();
                break;
            }
            parent = parsed.node();
            start = parsed.end() + 1;
        }
        CommandContext<S> context = new CommandContext<>(parse.source, input, parse.arguments);
        List<Suggestion> all = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren())
            if (child.canUse(parse.source))
                all.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
        return CompletableFuture.completedFuture(new Suggestions(all));
    }
}
