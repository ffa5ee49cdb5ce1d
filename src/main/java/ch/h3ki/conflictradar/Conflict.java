/*
 * Immutable record of one contested resource location: the winner name, the loser names, the clash
 * kind and a detail string, which is empty when the four-argument constructor is used.
 */
package ch.h3ki.conflictradar;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** One resource shipped by several packs. */
public record Conflict(ResourceLocation location, String winner, List<String> losers, ConflictKind kind,
        String detail) {

    public static final String NO_WINNER = "(no winner - the game picks one)";

    public Conflict {
        // List.copyOf keeps an unmodifiable copy, and it throws on a null list or a null entry.
        losers = List.copyOf(losers);
    }

    public Conflict(ResourceLocation location, String winner, List<String> losers, ConflictKind kind) {
        this(location, winner, losers, kind, "");
    }

    public int discarded() {
        return losers.size();
    }
}
