// Stand-in for the host, written from this project's callers.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T>
{
    // value
    T m_203334_();

    // unwrapKey
    Optional<ResourceKey<T>> m_203543_();

    // is(tag)
    boolean m_203656_(TagKey<T> tag);

    // A registered value with its key and tags.
    class Reference<T> implements Holder<T>
    {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags;

        public Reference(ResourceKey<T> key, T value, Set<TagKey<T>> tags)
        {
            this.key = key;
            this.value = value;
            this.tags = tags;
        }

        public T m_203334_()
        {
            return value;
        }

        public Optional<ResourceKey<T>> m_203543_()
        {
            return Optional.of(key);
        }

        public boolean m_203656_(TagKey<T> tag)
        {
            return tags.contains(tag);
        }
    }
}
