package ch.h3ki.conflictradar;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

/** What a {@link ResourceConflictScanner} scans and where its report lands. */
public record ScanProfile(String label,
                          List<String> roots,
                          Set<String> mergedRoots,
                          Predicate<ResourceLocation> interesting,
                          boolean scanSoundsJson,
                          Path reportFile) {

    /** Data directory holding tag files. */
    public static final String TAG_ROOT = "tags";

    /** Data directory holding recipes. */
    public static final String RECIPE_ROOT = "recipe";

    /** Non-registry data directories. */
    private static final List<String> NON_REGISTRY_DATA_ROOTS =
        List.of("advancement", RECIPE_ROOT, "predicate", "item_modifier", "function", "structure", TAG_ROOT);

    /**
     * Defensive copies make the root list and the merged set immutable. Null roots or elements
     * throw here.
     */
    public ScanProfile {
        roots = List.copyOf(roots);
        mergedRoots = Set.copyOf(mergedRoots);
    }

    /**
     * Scans the non-registry data directories plus the element directory of every registry in the given access,
     * so mod registries are covered without a hardcoded list.
     */
    public static ScanProfile serverData(RegistryAccess registries) {
        // A LinkedHashSet keeps the fixed roots first and drops a registry directory that repeats
        // one of them, so no root is scanned twice.
        Set<String> roots = new LinkedHashSet<>(NON_REGISTRY_DATA_ROOTS);
        registries.registries()
            .map(entry -> Registries.elementsDirPath(entry.key()))
            .forEach(roots::add);
        return new ScanProfile("server data", List.copyOf(roots), Set.of(),
            location -> location.getPath().endsWith(".json") || location.getPath().endsWith(".mcfunction")
                || location.getPath().endsWith(".nbt"),
            false, Path.of("conflict-radar-data.txt"));
    }

    public static ScanProfile clientAssets() {
        return new ScanProfile("client assets",
            List.of("atlases", "blockstates", "font", "lang", "models", "particles", "post_effect",
                "shaders", "sounds", "texts", "textures"),
            Set.of("lang"), // per-key merging: later packs overriding earlier is normal, not a conflict
            location -> !location.getPath().endsWith(".mcmeta"),
            true, Path.of("conflict-radar-assets.txt"));
    }

    /** The data directory a resource id lives under — the first path segment (e.g. {@code tags/item/...} -> {@code tags}). */
    public static String rootOf(ResourceLocation location) {
        // A path with no slash is its own root. For example, "tags/item/logs.json" gives "tags".
        String path = location.getPath();
        int slash = path.indexOf('/');
        return slash < 0 ? path : path.substring(0, slash);
    }
}
