// Stand-in for the host, written from this project's callers.
package net.minecraft.core;

import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>>
{
    // direct
    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> holders)
    {
        List<Holder<T>> copy = List.copyOf(holders);
        return copy::iterator;
    }
}
