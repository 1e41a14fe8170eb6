// Stand-in for the host, written from this project's callers.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus
{
    /**
     * type is null for a lambda listener: its event type is erased, so it is found by trying, once
     * per event class (the JVM drops the stack trace of a cast failure that is thrown often).
     */
    private record Listener(Class<?> type, Consumer<Event> consumer, Map<Class<?>, Boolean> accepts)
    {
        Listener(Class<?> type, Consumer<Event> consumer)
        {
            this(type, consumer, new ConcurrentHashMap<>());
        }
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener)
    {
        listeners.add(new Listener(null, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target)
    {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods())
        {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == statics)
            {
                method.setAccessible(true);
                Object receiver = statics ? null : target;
                listeners.add(new Listener(method.getParameterTypes()[0], event -> invoke(method, receiver, event)));
            }
        }
    }

    @Override
    public boolean post(Event event)
    {
        for (Listener listener : List.copyOf(listeners))
        {
            if (listener.type() == null)
            {
                Boolean accepts = listener.accepts().get(event.getClass());
                if (Boolean.FALSE.equals(accepts))
                {
                    continue;
                }
                try
                {
                    listener.consumer().accept(event);
                    listener.accepts().put(event.getClass(), true);
                }
                catch (ClassCastException e)
                {
                    // The lambda's own cast of the argument fails in a hidden frame, so the top
                    // visible frame is this method: the listener takes another event type.
                    if (accepts != null || !e.getStackTrace()[0].getClassName().equals(EventBus.class.getName()))
                    {
                        throw e;
                    }
                    listener.accepts().put(event.getClass(), false);
                }
            }
            else if (listener.type().isInstance(event))
            {
                listener.consumer().accept(event);
            }
        }
        return event.isCanceled();
    }

    private static void invoke(Method method, Object receiver, Event event)
    {
        try
        {
            method.invoke(receiver, event);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(e.getCause());
        }
    }
}
