// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.suggestion;

public class Suggestion
{
    private final String text;

    public Suggestion(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
