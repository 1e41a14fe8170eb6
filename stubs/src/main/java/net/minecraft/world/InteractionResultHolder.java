// Stand-in for the host, written from this project's callers.
package net.minecraft.world;

/**
 * An interaction result together with the object it concerns (the held stack).
 */
public class InteractionResultHolder<T>
{
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object)
    {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> m_19090_(T object)
    {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    public static <T> InteractionResultHolder<T> m_19098_(T object)
    {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    public static <T> InteractionResultHolder<T> m_19100_(T object)
    {
        return new InteractionResultHolder<>(InteractionResult.FAIL, object);
    }
}
