// Stand-in for Minecraft's SharedSuggestionProvider: suggests the candidates that start with the typed word.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String candidate : candidates) {
            // Only a prefix match here; the game also matches after each underscore, so "stone"
            // finds "smooth_stone".
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) {
                matches.add(candidate);
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(matches));
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(Arrays.asList(candidates), builder);
    }
}
