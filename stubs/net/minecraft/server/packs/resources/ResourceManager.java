package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Minecraft's resource manager over pack folders. Pack {@code id} is the folder
 * {@code <folder>/<id>}, read from its {@code data/} or {@code assets/} side; packs are given in
 * load order, so in every stack the winner comes last.
 */
public class ResourceManager {

    private final Path folder;
    private final List<String> packIds;
    private final String side;

    /** @param side {@code data} for server data, {@code assets} for client resources */
    public ResourceManager(Path folder, List<String> packIds, String side) {
        this.folder = folder;
        this.packIds = List.copyOf(packIds);
        this.side = side;
    }

    /**
     * Every id under {@code <namespace>/<dir>/} that passes {@code filter}, with its path relative to
     * the namespace, and the copies of it in pack order.
     */
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String dir, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> stacks = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (String packId : packIds) {
            for (String namespace : namespacesOf(packId)) {
                Path base = sideOf(packId).resolve(namespace);
                for (Path file : files(base.resolve(dir))) {
                    String path = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                    ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespace, path);
                    if (filter.test(location)) {
                        stacks.computeIfAbsent(location, key -> new ArrayList<>()).add(new Resource(packId, file));
                    }
                }
            }
        }
        return stacks;
    }

    /** Every pack's copy of one id, in pack order. */
    public List<Resource> getResourceStack(ResourceLocation location) {
        List<Resource> stack = new ArrayList<>();
        for (String packId : packIds) {
            Path file = sideOf(packId).resolve(location.namespace()).resolve(location.getPath());
            if (Files.isRegularFile(file)) {
                stack.add(new Resource(packId, file));
            }
        }
        return stack;
    }

    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        packIds.forEach(packId -> namespaces.addAll(namespacesOf(packId)));
        return namespaces;
    }

    /** The pack ids in load order. */
    public Stream<String> listPacks() {
        // Gives pack ids, where Minecraft's listPacks gives the packs themselves.
        return packIds.stream();
    }

    private Path sideOf(String packId) {
        return folder.resolve(packId).resolve(side);
    }

    private List<String> namespacesOf(String packId) {
        Path root = sideOf(packId);
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(root)) {
            return list.filter(Files::isDirectory).map(path -> path.getFileName().toString()).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Path> files(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
