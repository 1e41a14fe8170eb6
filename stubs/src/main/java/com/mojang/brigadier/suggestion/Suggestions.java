// Stand-in for the host, written from this project's callers.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

// Suggestions sorted by text, ignoring case.
public class Suggestions
{
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list)
    {
        this.list = new ArrayList<>(list);
        this.list.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
    }

    public List<Suggestion> getList()
    {
        return list;
    }
}
