package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's registry access: the ids of the registries a server holds. */
public record RegistryAccess(List<ResourceLocation> keys) {

    public Stream<RegistryEntry> registries() {
        return keys.stream().map(RegistryEntry::new);
    }

    /** One registry, known here by its id alone. */
    public record RegistryEntry(ResourceLocation key) {
    }
}
