package net.minecraft.core.registries;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's registry keys: where a registry's elements live in a data pack. */
public final class Registries {

    private Registries() {}

    /**
     * The data folder of a registry's elements: its path for Minecraft's own registries (e.g.
     * {@code worldgen/biome}), else prefixed with its namespace so mod registries do not clash.
     */
    public static String elementsDirPath(ResourceLocation key) {
        return "minecraft".equals(key.namespace()) ? key.getPath() : key.namespace() + "/" + key.getPath();
    }
}
