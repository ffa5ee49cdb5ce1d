/*
 * Builds a ConflictReport from one hand-made conflict, publishes it and reads the text file back.
 * Both tests cover reports with nothing to fix: a mod replacing a vanilla file is expected to
 * count as zero problems, and a tag replaced by a non-mod pack is expected to get no reorder
 * advice.
 */
package ch.h3ki.conflictradar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ConflictReportTest {

    @Test
    void reportSaysWhenNothingNeedsAttention() throws IOException {
        String report = publish(List.of(new Conflict(ResourceLocation.fromNamespaceAndPath("minecraft", "f.json"),
                "mod/a", List.of("vanilla"), ConflictKind.VANILLA_OVERRIDE)));
        assertTrue(report.contains("PROBLEMS FOUND      : 0\n                      Nothing here needs your attention."), report);
        assertTrue(report.contains("HOW TO RESOLVE\n  Nothing to resolve."), report);
    }

    @Test
    void reportSaysWhenLoadOrderCannotHelp() throws IOException {
        // The winner 'file/tweaks' is not a mod pack, so no dependencyOverrides line can promote
        // anything. The test expects the no-reordering notice instead.
        String report = publish(List.of(new Conflict(ResourceLocation.fromNamespaceAndPath("minecraft", "tags/item/logs.json"),
                "file/tweaks", List.of("mod/a"), ConflictKind.TAG_REPLACE, "a:log")));
        assertTrue(report.contains("  No conflict can be fixed by reordering"), report);
        assertFalse(report.contains("dependencyOverrides."), report);
    }

    private static String publish(List<Conflict> conflicts) throws IOException {
        // The path is relative, so the file lands in the working directory and both tests use the
        // same name; publish reads it back right after writing.
        Path file = Path.of("conflict-radar-test.txt");
        new ConflictReport(conflicts, 3, 0, 2, "test", file).publishSelf();
        return Files.readString(file);
    }
}
