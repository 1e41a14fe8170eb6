// Stand-in for the host, written from this project's callers.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the client when its player joins or leaves a world. */
public abstract class ClientPlayerNetworkEvent extends Event
{
    /** The client leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent
    {
    }
}
