package ch.h3ki.conflictradar;

import java.util.List;
import java.util.Optional;

/**
 * The concrete repair for one conflict, expressed as a dependencyOverrides line that makes the losing
 * pack's mod ({@code promoted}) depend on the winning pack's mod ({@code demoted}).
 * Only mod-to-mod fixes are generated.
 */
public record Resolution(String promoted, String demoted, String tomlLine) {
    private static final String MOD_PACK_PREFIX = "mod/";

    /**
     * The fix for one occurrence, or empty when either side is not a mod pack.
     * {@code loser} resolves to {@code promoted}, {@code currentWinner} to {@code demoted}.
     */
    public static Optional<Resolution> promote(String loser, String currentWinner) {
        // Both sides must map to a mod id. Vanilla, data or other non-mod packs give no line.
        Optional<String> promoted = modId(loser);
        Optional<String> demoted = modId(currentWinner);
        if (promoted.isEmpty() || demoted.isEmpty()) {
            return Optional.empty();
        }
        if (promoted.get().equals(demoted.get())) {
            // Ordering a mod after itself is never the fix.
            return Optional.empty();
        }
        // For example, promoted "a" and demoted "b" give: dependencyOverrides.a = ["+b"].
        String line = "dependencyOverrides.%s = [\"+%s\"]".formatted(promoted.get(), demoted.get());
        return Optional.of(new Resolution(promoted.get(), demoted.get(), line));
    }

    /** Every distinct fix for a conflict - one per losing pack that is a mod pack. */
    public static List<Resolution> forConflict(Conflict conflict) {
        // One resolution is produced per loser, and distinct() removes the repeats that occur when
        // several losers map to the same mod.
        return conflict.losers().stream()
                .map(loser -> promote(loser, conflict.winner()))
                .flatMap(Optional::stream)
                .distinct()
                .toList();
    }

    /** {@code mod/minecraft} -> {@code minecraft} (up to the first comma); empty for any non-mod pack id. */
    private static Optional<String> modId(String packId) {
        if (packId == null || !packId.startsWith(MOD_PACK_PREFIX)) {
            return Optional.empty();
        }
        // The text after the prefix may list several mods separated by commas. Only the first is
        // used, so "mod/foo,bar" becomes "foo".
        String id = packId.substring(MOD_PACK_PREFIX.length());
        int comma = id.indexOf(',');
        String first = comma < 0 ? id : id.substring(0, comma);
        // An empty or blank name such as "mod/" or "mod/,x" gives no mod id.
        return first.isBlank() ? Optional.empty() : Optional.of(first);
    }
}
