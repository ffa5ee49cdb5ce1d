/*
 * Calls two static helpers of ResourceConflictScanner directly. lostFromMods finds the tag entries
 * that a replacing pack throws away. kindOf classifies one contested file from its candidates,
 * given in pack order.
 */
package ch.h3ki.conflictradar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ch.h3ki.conflictradar.ResourceConflictScanner.Candidate;
import ch.h3ki.conflictradar.ResourceConflictScanner.TagContribution;

import org.junit.jupiter.api.Test;

class ResourceConflictScannerTest {

    @Test
    void replaceLosesOnlyModEntriesThatNoLaterPackListsAgain() {
        // mod/b's replace drops everything before it. a:kept is in mod/b's own list and mod/c
        // lists a:relisted again, so only a:log is lost. Vanilla's oak_log is dropped too but not
        // reported, since it came from no mod.
        assertEquals(Map.of("a:log", "mod/a"), ResourceConflictScanner.lostFromMods(List.of(
                new TagContribution("vanilla", false, Set.of("minecraft:oak_log")),
                new TagContribution("mod/a", false, Set.of("a:log", "a:kept", "a:relisted")),
                new TagContribution("mod/b", true, Set.of("a:kept")),
                new TagContribution("mod/c", false, Set.of("a:relisted")))));
        // The replace comes first, so there is nothing before it to drop.
        assertEquals(Map.of(), ResourceConflictScanner.lostFromMods(List.of(
                new TagContribution("mod/a", true, Set.of("a:log")),
                new TagContribution("mod/b", false, Set.of("b:log")))));
    }

    @Test
    void kindOfAContestedFile() {
        // Equal JSON with reordered keys and other whitespace counts as harmless.
        assertEquals(ConflictKind.HARMLESS, kind("vanilla", "{\"a\": 1, \"b\": [2]}", "mod/a", "{ \"b\": [2],\n \"a\": 1 }"));
        assertEquals(ConflictKind.VANILLA_OVERRIDE, kind("vanilla", "{\"a\": 1}", "mod/a", "{\"a\": 2}"));
        // Two mods agreeing on the same content over vanilla are still a plain override.
        assertEquals(ConflictKind.VANILLA_OVERRIDE, kind("vanilla", "{\"a\": 1}", "mod/a", "{\"a\": 2}", "mod/b", "{\"a\": 2}"));
        // mod/a and mod/a:extra are expected to count as one mod, so this is not mod against mod.
        assertEquals(ConflictKind.VANILLA_OVERRIDE, kind("mod/a", "{\"a\": 2}", "mod/a:extra", "{\"a\": 3}"));
        // Two mods disagreeing with each other give MOD_VS_MOD.
        assertEquals(ConflictKind.MOD_VS_MOD, kind("vanilla", "{\"a\": 1}", "mod/a", "{\"a\": 2}", "mod/b", "{\"a\": 3}"));
    }

    /** Pairs of pack id and content, in pack order. */
    private static ConflictKind kind(String... packsAndContents) {
        List<Candidate> candidates = new ArrayList<>();
        // Steps by two: each pack id is followed by its content.
        for (int i = 0; i < packsAndContents.length; i += 2) {
            candidates.add(new Candidate(packsAndContents[i], packsAndContents[i + 1].getBytes(StandardCharsets.UTF_8)));
        }
        return ResourceConflictScanner.kindOf("file.json", candidates);
    }
}
