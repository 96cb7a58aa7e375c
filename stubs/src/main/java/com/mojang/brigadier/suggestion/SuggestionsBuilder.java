// Stand-in for Brigadier's SuggestionsBuilder: the part of the word typed so far.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
    private final String remaining;

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() {
        return remaining;
    }
}
