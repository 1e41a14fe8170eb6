// Stand-in for the host, written from this project's callers.
package com.mojang.serialization;

public interface Codec<A>
{
}
