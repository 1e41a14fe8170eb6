// Stand-in for the host, written from this project's callers.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the client for the player's input. */
public abstract class InputEvent extends Event
{
    /** The mouse wheel turned in the world; cancelling it keeps the hotbar slot. */
    public static class MouseScrollingEvent extends InputEvent
    {
        private final double scrollDelta;

        public MouseScrollingEvent(double scrollDelta)
        {
            this.scrollDelta = scrollDelta;
        }

        /** Positive when the wheel turns up. */
        public double getScrollDelta()
        {
            return scrollDelta;
        }
    }
}
