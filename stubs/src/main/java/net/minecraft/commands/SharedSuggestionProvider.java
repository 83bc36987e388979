// Stand-in for Minecraft's SharedSuggestionProvider, written for this project from the way the mod calls it.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Suggestion helpers of command sources. */
public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    /** Suggests the candidates that start with the typed text, or have a word (after _ . / -) that does. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates)
            if (matchesSubStr(typed, candidate.toLowerCase(Locale.ROOT))) builder.suggest(candidate);
        return builder.buildFuture();
    }

    static boolean matchesSubStr(String typed, String candidate) {
        for (int i = 0; i >= 0 && i < candidate.length(); ) {
            if (candidate.startsWith(typed, i)) return true;
            int next = -1;
            for (char c : new char[] {'_', '.', '/', '-'}) {
                int at = candidate.indexOf(c, i);
                if (at >= 0 && (next < 0 || at < next)) next = at;
            }
            i = next < 0 ? -1 : next + 1;
        }
        return typed.isEmpty();
    }
}
