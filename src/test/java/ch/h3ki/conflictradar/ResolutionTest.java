/*
 * Checks the reorder advice Resolution gives. promote is expected to yield a line only for two mod
 * packs naming no mod in common. forConflict is expected to yield one line per distinct losing
 * mod.
 */
package ch.h3ki.conflictradar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ResolutionTest {

    @Test
    void onlyTwoDifferentModsGiveALine() {
        assertEquals(Optional.empty(), Resolution.promote("vanilla", "mod/b"));
        assertEquals(Optional.empty(), Resolution.promote("mod/a", "file/tweaks"));
        // mod/a,b also names a, so there is nothing to reorder.
        assertEquals(Optional.empty(), Resolution.promote("mod/a", "mod/a,b"));
        // From a pack naming several mods, 'mod/a,c' promotes only its first mod, a.
        assertEquals(Optional.of(new Resolution("a", "b", "dependencyOverrides.a = [\"+b\"]")),
                Resolution.promote("mod/a,c", "mod/b"));
    }

    @Test
    void oneLinePerLosingMod() {
        Conflict conflict = new Conflict(ResourceLocation.fromNamespaceAndPath("minecraft", "f.json"), "mod/c",
                List.of("vanilla", "mod/a", "mod/a,x", "mod/b"), ConflictKind.MOD_VS_MOD);
        // vanilla gives no line and mod/a,x repeats a, so only a and b remain.
        assertEquals(List.of("a", "b"), Resolution.forConflict(conflict).stream().map(Resolution::promoted).toList());
    }
}
