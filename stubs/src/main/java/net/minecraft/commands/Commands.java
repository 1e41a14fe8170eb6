// Stand-in for the host, written from this project's callers.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The server's command dispatcher.
public class Commands
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    /**
     * This dispatcher starts empty and holds only what callers register. The game's constructor
     * registers every vanilla command into it.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name)
    {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type)
    {
        return RequiredArgumentBuilder.argument(name, type);
    }

    // getDispatcher
    public CommandDispatcher<CommandSourceStack> m_82094_()
    {
        return dispatcher;
    }

    // performPrefixedCommand: runs a command with or without its leading '/'; errors go to the source
    public int m_230957_(CommandSourceStack source, String command)
    {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try
        {
            return dispatcher.execute(input, source);
        }
        catch (CommandSyntaxException e)
        {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
        catch (RuntimeException e)
        {
            LOGGER.error("Command exception: /{}", input, e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
