package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

/** Stand-in for NeoForge's list of loaded mods; the start fills it before any mod runs. */
public final class ModList {

    private static volatile ModList current = new ModList(Set.of());

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return current;
    }

    /** Replaces the loaded mods with {@code modIds}. */
    public static void load(Collection<String> modIds) {
        current = new ModList(Set.copyOf(modIds));
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
