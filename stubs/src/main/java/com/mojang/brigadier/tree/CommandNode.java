// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

// A literal (type null) or an argument node of the command tree; the root is a literal named "".
public class CommandNode<S>
{
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions)
    {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName()
    {
        return name;
    }

    public Command<S> getCommand()
    {
        return command;
    }

    public Collection<CommandNode<S>> getChildren()
    {
        return children.values();
    }

    public boolean canUse(S source)
    {
        return requirement.test(source);
    }

    // A child with the same name is merged: the newer command wins, the children are joined.
    public void addChild(CommandNode<S> node)
    {
        CommandNode<S> child = children.get(node.name);
        if (child == null)
        {
            children.put(node.name, node);
            return;
        }
        if (node.command != null)
            child.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren())
            child.addChild(grandchild);
    }

    // A literal child that matches the next word is the only one tried; otherwise the arguments are.
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input)
    {
        int end = input.getString().indexOf(' ', input.getCursor());
        String word = input.getString().substring(input.getCursor(), end < 0 ? input.getString().length() : end);
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.type == null)
            return List.of(literal);
        return children.values().stream().filter(child -> child.type != null).toList();
    }

    // Reads this node's text; an argument's value goes into arguments.
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException
    {
        if (type != null)
        {
            arguments.put(name, type.parse(reader));
            return;
        }
        int start = reader.getCursor();
        if (reader.getString().startsWith(name, start))
        {
            reader.setCursor(start + name.length());
            if (!reader.canRead() || reader.peek() == ' ')
                return;
            reader.setCursor(start);
        }
        throw reader.error("Expected literal " + name);
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
    {
        if (type == null)
        {
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()))
                builder.suggest(name);
            return builder.buildFuture();
        }
        try
        {
            // With no provider an argument node suggests nothing here, whereas Brigadier then asks
            // the argument type for its own suggestions.
            return suggestions == null ? builder.buildFuture() : suggestions.getSuggestions(context, builder);
        }
        catch (CommandSyntaxException e)
        {
            return builder.buildFuture();
        }
    }
}
