// Stand-in for the host, written from this project's callers.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus
{
    /** The listener gets the posted events its parameter type accepts. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds the @SubscribeEvent methods of a class (static ones) or of an object. */
    void register(Object target);

    /** Returns whether a listener cancelled the event. */
    boolean post(Event event);
}
