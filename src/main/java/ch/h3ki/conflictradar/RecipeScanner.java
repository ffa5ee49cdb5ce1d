package ch.h3ki.conflictradar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Finds structural recipe collisions: recipes whose defining inputs are identical but whose outputs differ, so only
 * one can ever run. Read-only over the combined resource stacks; only the last entry of each recipe path's stack is
 * parsed.
 */
final class RecipeScanner {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String SHAPED = "minecraft:crafting_shaped";
    private static final String SHAPELESS = "minecraft:crafting_shapeless";
    private static final Set<String> COOKING = Set.of("minecraft:smelting", "minecraft:blasting", "minecraft:smoking",
            "minecraft:campfire_cooking");

    /** A parsed, condition-passing recipe. {@code grid} is non-null only for shaped recipes. */
    private record Rec(ResourceLocation location, String packId, String type, List<String> grid,
                       List<String> items, String result) {
    }

    /** Modid-match predicate driving neoforge:mod_loaded condition filtering. */
    private static final Predicate<String> MOD_LOADED = modId -> ModList.get().isLoaded(modId);

    private RecipeScanner() {
    }

    /** @param resourceManager the live manager whose active recipe stacks are scanned */
    static List<Conflict> scan(ResourceManager resourceManager) {
        // Recipes that fail to parse, are gated off or have an unsupported type never enter this
        // list, so they can never be reported as colliding.
        List<Rec> recipes = new ArrayList<>();
        Map<ResourceLocation, List<Resource>> recipeStacks = resourceManager.listResourceStacks(
                ScanProfile.RECIPE_ROOT, location -> location.getPath().endsWith(".json"));
        for (Map.Entry<ResourceLocation, List<Resource>> entry : recipeStacks.entrySet()) {
            List<Resource> stack = entry.getValue();
            // The last stack entry is the one vanilla loads; its sourcePackId() is that source.
            parse(entry.getKey(), stack.get(stack.size() - 1)).ifPresent(recipes::add);
        }

        // The three passes are independent. A group that matches in more than one pass yields one
        // Conflict per pass.
        List<Conflict> out = new ArrayList<>();
        out.addAll(shapedVsShaped(recipes));
        out.addAll(shapelessAgainstAnything(recipes));
        out.addAll(cooking(recipes));
        return out;
    }

    /** Two shaped recipes with an identical collapsed grid but different results. */
    private static List<Conflict> shapedVsShaped(List<Rec> recipes) {
        // Keys are the immutable lists from grid(), so equal-content grids share one bucket.
        // LinkedHashMap keeps scan order stable between runs.
        Map<List<String>, List<Rec>> byGrid = new LinkedHashMap<>();
        for (Rec r : recipes) {
            if (SHAPED.equals(r.type()) && r.grid() != null) {
                // Shaped recipes are only grouped with each other here, by full grid. This keeps
                // the cell positions, unlike the sorted item list used for shapeless matching.
                byGrid.computeIfAbsent(r.grid(), g -> new ArrayList<>()).add(r);
            }
        }
        return collide(byGrid.values());
    }

    /** A shapeless recipe whose sorted ingredient multiset matches any shaped or shapeless recipe but different result. */
    private static List<Conflict> shapelessAgainstAnything(List<Rec> recipes) {
        Map<List<String>, List<Rec>> byItems = new LinkedHashMap<>();
        for (Rec r : recipes) {
            if (SHAPED.equals(r.type()) || SHAPELESS.equals(r.type())) {
                // Shaped recipes are keyed by their sorted cell list. A shapeless recipe with the
                // same ingredient multiset therefore lands in the same bucket whatever the shape.
                byItems.computeIfAbsent(r.items(), it -> new ArrayList<>()).add(r);
            }
        }
        // Buckets with no shapeless member are dropped. Shaped-only collisions are left to
        // shapedVsShaped, which also compares positions.
        List<List<Rec>> groups = byItems.values().stream()
                .filter(g -> g.stream().anyMatch(r -> SHAPELESS.equals(r.type()))).toList();
        return collide(groups);
    }

    /** Two cooking recipes of the same type with the same input but different results. */
    private static List<Conflict> cooking(List<Rec> recipes) {
        Map<String, List<Rec>> byInput = new LinkedHashMap<>();
        for (Rec r : recipes) {
            if (COOKING.contains(r.type())) {
                // The type prefix keeps smelting and blasting of the same input apart, since each
                // runs in a different block. For example
                // "minecraft:smelting|[minecraft:iron_ore]".
                byInput.computeIfAbsent(r.type() + "|" + r.items(), k -> new ArrayList<>()).add(r);
            }
        }
        return collide(byInput.values());
    }

    /** Emits one {@link Conflict} per group that has two-plus recipes with at least two distinct results. */
    static List<Conflict> collide(Iterable<List<Rec>> groups) {
        List<Conflict> out = new ArrayList<>();
        for (List<Rec> group : groups) {
            // A single recipe, or several with one shared result, is harmless. At least two
            // distinct results are needed to report anything.
            if (group.size() < 2 || group.stream().map(Rec::result).distinct().count() < 2) {
                continue; // same result everywhere = not a problem
            }
            List<Rec> ordered = new ArrayList<>(group);
            // Sorting by location makes the reported location and the detail order stable
            // regardless of scan or hash order.
            ordered.sort(Comparator.comparing(r -> r.location().toString()));
            // Pack ids keep first-seen order after sorting, and duplicates from one pack appear
            // once.
            List<String> packs = ordered.stream().map(Rec::packId).distinct().toList();
            String detail = ordered.stream().map(r -> r.location() + " -> " + r.result())
                    .reduce((a, b) -> a + " | " + b).orElse("");
            out.add(new Conflict(ordered.get(0).location(), Conflict.NO_WINNER, packs,
                    ConflictKind.RECIPE_COLLISION, detail));
        }
        return out;
    }

    /** Parses one recipe JSON, or empty if it is malformed, unsupported, or gated off by its conditions. */
    private static Optional<Rec> parse(ResourceLocation location, Resource resource) {
        // The reader is closed on every path, including the early empty returns.
        try (Reader reader = resource.openAsReader()) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return Optional.empty();
            }
            JsonObject json = parsed.getAsJsonObject();
            // Conditions are checked before the type, so a recipe gated off by a missing mod is
            // dropped even when its type is supported.
            if (!loads(json, MOD_LOADED)) {
                return Optional.empty();
            }
            String type = string(json.get("type"));
            if (type == null) {
                return Optional.empty();
            }
            // A bare "crafting_shaped" becomes "minecraft:crafting_shaped", so it matches the
            // constants above.
            type = namespaced(type);
            String rawResult = result(json.get("result"));
            if (rawResult == null) {
                return Optional.empty();
            }
            List<String> grid = null;
            List<String> items;
            if (SHAPED.equals(type)) {
                grid = grid(json);
                if (grid == null) {
                    return Optional.empty();
                }
                // The split limit of -1 keeps trailing empty cells, which are then filtered out.
                // Only real ingredients count toward the multiset. Alternatives stay as one "a/b"
                // token.
                items = grid.stream()
                        .flatMap(row -> Arrays.stream(row.split(",", -1)))
                        .filter(c -> !c.isEmpty())
                        .sorted()
                        .toList();
            } else if (SHAPELESS.equals(type)) {
                items = list(json.get("ingredients"));
            } else if (COOKING.contains(type)) {
                items = list(json.get("ingredient"));
            } else {
                return Optional.empty(); // unknown recipe type - skip rather than risk a false positive
            }
            // An empty ingredient list would make unrelated recipes collide on the empty key, so
            // such recipes are skipped.
            if (items.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(new Rec(location, resource.sourcePackId(), type, grid, items, rawResult));
        } catch (IOException | RuntimeException exception) {
            // One bad recipe must not abort the whole scan; the warning just explains the skip.
            LOGGER.warn("Conflict Radar could not parse recipe {} from pack {}",
                    location, resource.sourcePackId(), exception);
            return Optional.empty();
        }
    }

    /** Collapses a shaped recipe into a comparable, shift-normalised normal form, or null if unusable. */
    static List<String> grid(JsonObject json) {
        if (!json.has("pattern") || !json.get("pattern").isJsonArray()
                || !json.has("key") || !json.get("key").isJsonObject()) {
            return null;
        }

        // Values come from list(), so every key's alternatives are already sorted. Two recipes
        // using different key letters for the same items still produce equal cells.
        Map<String, List<String>> key = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("key").entrySet()) {
            key.put(e.getKey(), list(e.getValue()));
        }

        List<String> pattern = new ArrayList<>();
        for (JsonElement row : json.getAsJsonArray("pattern")) {
            if (!row.isJsonPrimitive()) {
                return null;
            }
            pattern.add(row.getAsString());
        }
        if (pattern.isEmpty()) {
            return null;
        }
        // Width = the longest pattern row; columns beyond a row's end count as blank.
        int width = pattern.stream().mapToInt(String::length).max().orElse(0);

        // first starts at width and last at -1. If no non-space character is found, last stays
        // negative and the pattern counts as empty.
        int first = width;
        int last = -1;
        for (String row : pattern) {
            for (int i = 0; i < row.length(); i++) {
                if (row.charAt(i) != ' ') {
                    first = Math.min(first, i);
                    last = Math.max(last, i);
                }
            }
        }
        if (last < 0) {
            return null;
        }

        List<String> cells = new ArrayList<>();
        for (String row : pattern) {
            List<String> rowCells = new ArrayList<>();
            // Only columns first..last are kept, which removes horizontal shift. For example, the
            // pattern [" A", " A"] gives first=last=1 and the same grid as ["A", "A"].
            for (int i = first; i <= last; i++) {
                // Rows shorter than the widest row are padded with blanks.
                char ch = i < row.length() ? row.charAt(i) : ' ';
                if (ch == ' ') {
                    rowCells.add("");
                    continue;
                }
                List<String> options = key.get(String.valueOf(ch));
                // A pattern letter missing from the key, or keyed to an ingredient that can't be
                // resolved, makes the whole recipe unusable instead of silently becoming blank.
                if (options == null || options.isEmpty()) {
                    return null;
                }
                rowCells.add(String.join("/", options));
            }
            cells.add(String.join(",", rowCells));
        }

        // Trim fully blank rows at the bottom and top so vertically shifted shapes align.
        String blank = ",".repeat(Math.max(0, last - first));
        // Only blank rows on the outer edges are removed. Blank rows between filled ones stay,
        // because they affect the shape.
        while (!cells.isEmpty() && cells.get(cells.size() - 1).equals(blank)) {
            cells.remove(cells.size() - 1);
        }
        while (!cells.isEmpty() && cells.get(0).equals(blank)) {
            cells.remove(0);
        }
        if (cells.isEmpty()) {
            return null;
        }
        // An immutable copy is returned because the result is used as a HashMap key.
        return List.copyOf(cells);
    }

    /** Flattens an ingredient field (single, array, missing, null) into sorted namespaced ids. */
    static List<String> list(JsonElement element) {
        List<String> out = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return out;
        }
        if (element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                String id = ingredient(e);
                // One ingredient that can't be resolved makes the whole list unusable, so the
                // recipe is skipped rather than keyed on the ingredients that are left.
                if (id == null) {
                    return new ArrayList<>();
                }
                out.add(id);
            }
            // Sorting makes ingredient order irrelevant, so ["a","b"] and ["b","a"] give the same
            // key.
            out.sort(Comparator.naturalOrder());
            return out;
        }
        // A bare {"item":...}/{"tag":...} or a bare primitive id.
        String id = ingredient(element);
        if (id != null) {
            out.add(id);
        }
        return out;
    }

    /**
     * Canonical id of a single ingredient :
     * bare primitive id | array alternative (sorted, /-joined) | {"item"} | {"tag"} (#-prefixed) | {"id"}.
     */
    static String ingredient(JsonElement element) {
        if (element.isJsonPrimitive()) {
            return namespaced(element.getAsString());
        }
        if (element.isJsonArray()) {
            Set<String> options = new LinkedHashSet<>();
            for (JsonElement e : element.getAsJsonArray()) {
                String o = ingredient(e);
                if (o == null) {
                    return null;
                }
                options.add(o);
            }
            // A nested array is one slot with alternatives. Duplicates are removed and the sorted
            // ids are joined with "/", for example "minecraft:a/minecraft:b". An alternative that
            // can't be resolved makes the whole slot unresolvable.
            return options.isEmpty() ? null
                    : options.stream().sorted().reduce((a, b) -> a + "/" + b).orElse(null);
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // The checks run in the order item, tag, id. The first field present decides, even if
            // its value is not a string, in which case null is returned.
            if (obj.has("item")) {
                return namespaced(string(obj.get("item")));
            }
            if (obj.has("tag")) {
                String tag = string(obj.get("tag"));
                // The "#" prefix keeps a tag distinct from an item with the same id.
                return tag == null ? null : "#" + namespaced(tag);
            }
            if (obj.has("id")) {
                return namespaced(string(obj.get("id")));
            }
        }
        return null;
    }

    /**
     * Evaluates a recipe's neoforge:conditions as a conjunction: every top-level condition must hold.
     * Unknown condition types pass (cannot tell, so no false positive).
     */
    static boolean loads(JsonObject json, Predicate<String> modLoaded) {
        JsonElement conditions = json.get("neoforge:conditions");
        // A missing or non-array conditions field means the recipe always loads.
        if (conditions == null || !conditions.isJsonArray()) {
            return true;
        }
        for (JsonElement condition : conditions.getAsJsonArray()) {
            // Non-object entries are ignored rather than treated as failing.
            if (condition.isJsonObject() && !holds(condition.getAsJsonObject(), modLoaded)) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(JsonObject condition, Predicate<String> modLoaded) {
        String type = namespaced(string(condition.get("type")));
        // A condition without a string type cannot be judged and passes.
        if (type == null) {
            return true;
        }
        switch (type) {
            case "neoforge:mod_loaded" -> {
                String modId = string(condition.get("modid"));
                // A mod_loaded condition without a modid passes instead of excluding the recipe.
                return modId == null || modLoaded.test(modId);
            }
            case "neoforge:not" -> {
                JsonElement value = condition.get("value");
                // A missing or non-object value makes "not" pass. It is not the negation of an
                // assumed-true child.
                return value == null || !value.isJsonObject() || !holds(value.getAsJsonObject(), modLoaded);
            }
            case "neoforge:and" -> {
                // An "and" with no valid children is true, and an "or" with no valid children is
                // false, following allMatch and anyMatch on empty streams.
                return children(condition).stream().allMatch(c -> holds(c, modLoaded));
            }
            case "neoforge:or" -> {
                return children(condition).stream().anyMatch(c -> holds(c, modLoaded));
            }
            case "neoforge:false" -> {
                return false;
            }
            default -> {
                // Includes other neoforge conditions - assume they hold; never exclude a
                // recipe we cannot evaluate, so the check stays conservative.
                return true;
            }
        }
    }

    private static List<JsonObject> children(JsonObject condition) {
        List<JsonObject> out = new ArrayList<>();
        JsonElement values = condition.get("values");
        if (values != null && values.isJsonArray()) {
            for (JsonElement v : values.getAsJsonArray()) {
                if (v.isJsonObject()) {
                    out.add(v.getAsJsonObject());
                }
            }
        }
        return out;
    }

    /**
     * The result id as a conflict fingerprint. Accepts both a bare string and an object; the object
     * prefers {@code id} over {@code item}. The fingerprint just needs to catch a difference, not
     * capture the full stack.
     */
    static String result(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            return namespaced(element.getAsString());
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // id wins when both id and item are present. An id field that is not a string yields
            // null, and the recipe is skipped.
            JsonElement id = obj.has("id") ? obj.get("id") : obj.get("item");
            return id == null ? null : namespaced(string(id));
        }
        return null;
    }

    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static String namespaced(String id) {
        if (id == null) {
            return null;
        }
        // Ids without a namespace get "minecraft:". For example, "stick" becomes
        // "minecraft:stick". Ids that already contain a colon are left as they are.
        return id.indexOf(':') < 0 ? "minecraft:" + id : id;
    }
}
