/*
 * Writes recipe files into the single pack mod/a and runs RecipeScanner.scan over them. The
 * expected conflicts show which recipes count as the same. A shaped pattern is expected to match
 * the same shape placed elsewhere in the grid, and a shapeless recipe to match a shaped one with
 * the same items. Cooking recipes of different types, or with one result, are expected to stay
 * apart. The last test calls RecipeScanner.loads directly on neoforge:conditions lists, with only
 * mod 'a' loaded.
 */
package ch.h3ki.conflictradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecipeScannerTest {

    @TempDir
    Path packs;

    @Test
    void shapedGridsCollideWhereverTheyStandInTheGrid() throws IOException {
        // left and right are the same vertical pair of sticks, at different cells with different
        // key letters and ingredient forms. diagonal is another shape and stays out of the single
        // collision.
        List<Conflict> conflicts = scan(Map.of(
                "left", shaped("[\"X \", \"X \"]", "{\"X\": \"stick\"}", "a:left"),
                "right", shaped("[\"  \", \" Y\", \" Y\"]", "{\"Y\": {\"item\": \"minecraft:stick\"}}", "a:right"),
                "diagonal", shaped("[\"X \", \" X\"]", "{\"X\": \"stick\"}", "a:diagonal")));

        assertEquals(1, conflicts.size());
        assertEquals(ConflictKind.RECIPE_COLLISION, conflicts.get(0).kind());
        assertEquals("a:recipe/left.json -> a:left | a:recipe/right.json -> a:right", conflicts.get(0).detail());
    }

    @Test
    void shapelessCollidesWithShapedOfTheSameItemsUnlessGatedOffOrUnresolvable() throws IOException {
        // Adds a condition on a mod that is not loaded, so the test expects the scan to skip this
        // recipe.
        String gated = JobsTest.shapeless("a:gated").replaceFirst("\\{",
                "{\"neoforge:conditions\": [{\"type\": \"neoforge:mod_loaded\", \"modid\": \"absent\"}], ");
        // An ingredient type that is not a plain item. The test expects any recipe using it, in a
        // shapeless list or in a shaped key, to be left out of matching.
        String custom = "{\"type\": \"neoforge:difference\", \"base\": {\"tag\": \"c:rods\"}}";
        List<Conflict> conflicts = scan(Map.of(
                "shaped", shaped("[\"XX\"]", "{\"X\": \"stick\"}", "a:shaped"),
                "shapeless", JobsTest.shapeless("a:shapeless"),
                "gated", gated,
                "custom", JobsTest.shapeless("a:custom").replace("\"stick\",", "\"stick\", " + custom + ","),
                "custom_key", shaped("[\"XCX\"]", "{\"X\": \"stick\", \"C\": " + custom + "}", "a:custom_key")));

        assertEquals(1, conflicts.size());
        assertEquals("a:recipe/shaped.json -> a:shaped | a:recipe/shapeless.json -> a:shapeless",
                conflicts.get(0).detail());
    }

    @Test
    void cookingKeepsBlocksApartAndOneResultIsNoCollision() throws IOException {
        // Both smelting recipes give iron_ingot, written with and without the namespace, so they
        // have one result and do not collide. The blasting recipe is a different type.
        assertEquals(List.of(), scan(Map.of(
                "smelt", cooking("smelting", "minecraft:iron_ingot"),
                "smelt_again", cooking("smelting", "iron_ingot"),
                "blast", cooking("blasting", "minecraft:iron_nugget"))));
    }

    @Test
    void conditionsDecideWhetherARecipeLoads() {
        String loaded = "{\"type\": \"neoforge:mod_loaded\", \"modid\": \"a\"}";
        String missing = "{\"type\": \"neoforge:mod_loaded\", \"modid\": \"b\"}";
        // With only 'a' loaded: not inverts, and needs every value, or needs one, and false never
        // passes. Several conditions in one list must all hold.
        assertTrue(loads(loaded));
        assertFalse(loads(missing));
        assertTrue(loads("{\"type\": \"neoforge:not\", \"value\": " + missing + "}"));
        assertFalse(loads("{\"type\": \"neoforge:and\", \"values\": [" + loaded + ", " + missing + "]}"));
        assertTrue(loads("{\"type\": \"neoforge:or\", \"values\": [" + missing + ", " + loaded + "]}"));
        assertFalse(loads("{\"type\": \"neoforge:false\"}"));
        assertFalse(loads(loaded + ", {\"type\": \"neoforge:false\"}"));
    }

    private static boolean loads(String conditions) {
        // Stands in for the mod list: only the id "a" counts as loaded.
        Predicate<String> modLoaded = Set.of("a")::contains;
        // The argument is spliced inside the array, so a comma-joined string gives a list of
        // several conditions.
        return RecipeScanner.loads(JsonParser.parseString("{\"neoforge:conditions\": [" + conditions + "]}")
                .getAsJsonObject(), modLoaded);
    }

    private List<Conflict> scan(Map<String, String> recipes) throws IOException {
        for (Map.Entry<String, String> recipe : recipes.entrySet()) {
            JobsTest.write(packs, "mod/a/data/a/recipe/" + recipe.getKey() + ".json", recipe.getValue());
        }
        // There is only one pack, so any collision found is between recipes of mod/a itself.
        return RecipeScanner.scan(new ResourceManager(packs, List.of("mod/a"), "data"));
    }

    /**
     * The type has no namespace here, unlike the shapeless helper, so both forms are exercised.
     */
    private static String shaped(String pattern, String key, String result) {
        return "{\"type\": \"crafting_shaped\", \"pattern\": " + pattern + ", \"key\": " + key
                + ", \"result\": {\"id\": \"" + result + "\"}}";
    }

    private static String cooking(String type, String result) {
        return "{\"type\": \"minecraft:" + type + "\", \"ingredient\": {\"item\": \"minecraft:iron_ore\"}, \"result\": {\"id\": \""
                + result + "\"}}";
    }
}
