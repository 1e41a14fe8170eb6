// Stand-in for the host, written from this project's callers.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event
{
    /** What a handler knows of the message's arrival. */
    public static class Context
    {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender)
        {
            this.sender = sender;
        }

        /** The player who sent a server-bound message; null on the client. */
        public ServerPlayer getSender()
        {
            return sender;
        }
    }
}
