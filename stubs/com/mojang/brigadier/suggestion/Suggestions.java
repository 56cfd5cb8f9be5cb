// Stand-in for Brigadier's Suggestions: the completion texts offered for one position of a line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

    /**
     * Brigadier's list holds Suggestion objects, not strings.
     */
    public List<String> getList() { return list; }
    public boolean isEmpty() { return list.isEmpty(); }
    @Override public String toString() { return "Suggestions" + list; }
}
