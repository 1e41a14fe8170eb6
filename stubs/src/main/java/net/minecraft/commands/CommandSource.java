// Stand-in for the host, written from this project's callers.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

// Whoever receives the feedback of a command (a player, the console, or nobody).
public interface CommandSource
{
    CommandSource f_80164_ = message -> {};

    // sendSystemMessage
    void m_213846_(Component message);
}
