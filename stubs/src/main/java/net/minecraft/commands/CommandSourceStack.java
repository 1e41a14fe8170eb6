// Stand-in for the host, written from this project's callers.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

// Who runs a command, where, and with which permission level; feedback goes to the CommandSource.
public class CommandSourceStack
{
    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity)
    {
        this(source, position, rotation, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent)
    {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    // withSuppressedOutput
    public CommandSourceStack m_81324_()
    {
        return new CommandSourceStack(source, position, rotation, level, permissionLevel, textName, displayName, server, entity, true);
    }

    // hasPermission
    public boolean m_6761_(int level)
    {
        return permissionLevel >= level;
    }

    // getTextName
    public String m_81368_()
    {
        return textName;
    }

    public Vec3 m_81371_()
    {
        return position;
    }

    public ServerLevel m_81372_()
    {
        return level;
    }

    // getEntity: null for the console and command blocks
    public Entity m_81373_()
    {
        return entity;
    }

    public MinecraftServer m_81377_()
    {
        return server;
    }

    // getPlayerOrException
    public ServerPlayer m_81375_() throws CommandSyntaxException
    {
        if (entity instanceof ServerPlayer player)
            return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    // sendFailure
    public void m_81352_(Component message)
    {
        // The message is sent exactly as given. The game also asks the source whether it accepts
        // failures, and it colours the message red before sending it.
        if (!silent)
            source.m_213846_(message);
    }

    // sendSuccess
    public void m_288197_(Supplier<Component> message, boolean allowLogging)
    {
        // allowLogging is ignored here. In the game, when it is true, the message may also go to
        // operators and the server log, depending on game rules.
        if (!silent)
            source.m_213846_(message.get());
    }
}
