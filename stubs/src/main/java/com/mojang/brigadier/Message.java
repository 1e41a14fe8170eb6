// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier;

public interface Message
{
    String getString();
}
