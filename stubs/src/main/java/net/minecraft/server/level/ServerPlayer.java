// Stand-in for the host, written from this project's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends Player implements CommandSource
{
    private final MinecraftServer server;
    /**
     * The system messages the player received, in order; the launcher prints and clears them.
     */
    public final List<Component> messages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile)
    {
        super(level, gameProfile);
        this.server = server;
    }

    // serverLevel
    public ServerLevel m_284548_()
    {
        return (ServerLevel) m_9236_();
    }

    // getPermissionLevel: 4 for an op
    public int m_8088_()
    {
        return server.m_6846_().m_11303_(m_36316_()) ? 4 : 0;
    }

    // hasPermissions
    public boolean m_20310_(int level)
    {
        return m_8088_() >= level;
    }

    // sendSystemMessage
    public void m_213846_(Component message)
    {
        messages.add(message);
    }

    // createCommandSourceStack: feedback comes back to this player
    public CommandSourceStack m_20203_()
    {
        String name = m_36316_().getName();
        return new CommandSourceStack(this, m_20182_(), new Vec2(m_146909_(), m_146908_()), m_284548_(), m_8088_(),
                name, Component.m_237113_(name), server, this);
    }
}
