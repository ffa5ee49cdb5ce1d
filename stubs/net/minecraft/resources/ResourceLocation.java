package net.minecraft.resources;

/** Stand-in for Minecraft's resource id, {@code namespace:path}. */
public record ResourceLocation(String namespace, String path) {

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Accepts any characters, where Minecraft rejects invalid namespace or path characters.
        return new ResourceLocation(namespace, path);
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
