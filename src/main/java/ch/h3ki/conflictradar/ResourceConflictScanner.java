/*
 * Finds resources that more than one pack supplies and sorts them into a ConflictReport. reload
 * runs scan on the background executor, passes its result through the reload barrier, then
 * publishes it on the game thread. scan walks each root of the profile and hands every stack with
 * two or more candidates to classify. Tag stacks go through classifyTag and lostFromMods; other
 * files are compared by content in kindOf. scan then adds results from scanSounds and, for
 * profiles that include the recipe root, RecipeScanner. The profile is the only per-instance
 * state; the helpers are static and keep nothing between reloads.
 */
package ch.h3ki.conflictradar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public class ResourceConflictScanner implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String VANILLA_PACK = "vanilla";
    private static final String SOUNDS_JSON = "sounds.json";

    private final ScanProfile profile;

    public ResourceConflictScanner(ScanProfile profile) {
        this.profile = profile;
    }

    /**
     * Passing the report through stage::wait holds publish back until every listener has finished
     * preparing, so the report is applied in the same phase as the rest of the reload.
     */
    @Override
    public CompletableFuture<Void> reload(
        PreparableReloadListener.PreparationBarrier stage,
        ResourceManager resourceManager,
        ProfilerFiller preparationsProfiler,
        ProfilerFiller reloadProfiler,
        Executor backgroundExecutor,
        Executor gameExecutor
    ) {
        // Scan off-thread, then publish the report on the game thread.
        return CompletableFuture.supplyAsync(() -> scan(resourceManager), backgroundExecutor)
            .thenCompose(stage::wait)
            .thenAcceptAsync(this::publish, gameExecutor);
    }

    private void publish(ConflictReport report) {
        report.publishSelf();
        // Only the server data report is kept for the command.
        if (profile.roots().contains(ScanProfile.RECIPE_ROOT)) {
            ConflictCommand.remember(report);
        }
    }

    @Override
    public String getName() {
        // The profile label keeps the server-data and client-asset scanners apart by name, since
        // both register as the same class.
        return "ConflictRadar/" + profile.label();
    }

    /**
     * Runs on the background executor, so it only reads from the resource manager and returns a
     * fresh report instead of touching shared state.
     */
    private ConflictReport scan(ResourceManager resourceManager) {
        long start = System.nanoTime();
        LOGGER.debug("[Conflict Radar] {}: scanning {} directories: {}", profile.label(), profile.roots().size(), profile.roots());

        List<Conflict> conflicts = new ArrayList<>();
        int inspected = 0;

        for (String root : profile.roots()) {
            Map<ResourceLocation, List<Resource>> stacks = resourceManager.listResourceStacks(root, profile.interesting());
            // Counted before the merged-root skip, so inspected covers every listed location,
            // contested or not.
            inspected += stacks.size();
            if (profile.mergedRoots().contains(root)) {
                continue; // per-key merging: later packs overriding earlier is normal, not a conflict
            }
            for (Map.Entry<ResourceLocation, List<Resource>> entry : stacks.entrySet()) {
                List<Resource> stack = entry.getValue();
                if (stack.size() < 2) {
                    continue; // only one candidate -> not contested
                }
                // classify only returns empty for tag stacks in which nothing was lost; other
                // roots always yield a conflict.
                classify(root, entry.getKey(), stack).ifPresent(conflicts::add);
            }
        }

        if (profile.scanSoundsJson()) {
            conflicts.addAll(scanSounds(resourceManager));
        }
        if (profile.roots().contains(ScanProfile.RECIPE_ROOT)) {
            conflicts.addAll(RecipeScanner.scan(resourceManager));
        }

        // Highest kind first, then by location.
        conflicts.sort(Comparator
            .comparing((Conflict c) -> c.kind().ordinal())
            .reversed()
            .thenComparing(c -> c.location().toString()));

        // Integer division truncates, so 2_500_000 ns reports as 2 ms.
        long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
        return new ConflictReport(conflicts, inspected, elapsedMs, packCount(resourceManager),
            profile.label(), profile.reportFile());
    }

    private static int packCount(ResourceManager resourceManager) {
        return (int) resourceManager.listPacks().count();
    }

    /**
     * A sounds.json registration with replace true discards the same event from packs below it in
     * the stack. For each namespace, this records which packs register each event and which pack
     * last set replace, then reports the earlier packs that were wiped. Only namespaces whose
     * sounds.json comes from at least two packs are checked.
     */
    private List<Conflict> scanSounds(ResourceManager resourceManager) {
        List<Conflict> conflicts = new ArrayList<>();

        for (String namespace : resourceManager.getNamespaces()) {
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespace, SOUNDS_JSON);
            List<Resource> stack = resourceManager.getResourceStack(location);
            if (stack.size() < 2) {
                continue;
            }

            // put overwrites, so each event keeps the highest stack index whose registration set
            // replace.
            Map<String, Integer> lastReplacerOf = new HashMap<>();
            Map<String, List<String>> contributorsOf = new HashMap<>();
            for (int i = 0; i < stack.size(); i++) {
                Resource resource = stack.get(i);
                String packId = resource.sourcePackId();
                for (Map.Entry<String, Boolean> event : soundEvents(resource).entrySet()) {
                    contributorsOf.computeIfAbsent(event.getKey(), key -> new ArrayList<>()).add(packId);
                    if (Boolean.TRUE.equals(event.getValue())) {
                        lastReplacerOf.put(event.getKey(), i);
                    }
                }
            }

            lastReplacerOf.forEach((eventName, replacerIndex) -> {
                List<String> contributors = contributorsOf.get(eventName);
                String replacer = stack.get(replacerIndex).sourcePackId();
                // contributors are in stack order, so takeWhile keeps the packs before the
                // replacer. For example, with A, B (replace) and C registering an event, wiped is
                // [A]; if C also sets replace, it is [A, B].
                List<String> wiped = contributors.stream()
                    .takeWhile(packId -> !packId.equals(replacer))
                    .toList();
                if (!wiped.isEmpty()) {
                    conflicts.add(new Conflict(location, replacer, wiped, ConflictKind.SOUND_REPLACE, eventName));
                }
            });
        }
        return conflicts;
    }

    /** sound-event name -> whether that pack's registration sets {@code replace: true}. */
    private static Map<String, Boolean> soundEvents(Resource resource) {
        Map<String, Boolean> events = new HashMap<>();
        // Top-level values and registrations that are not objects are skipped. On a read or parse
        // failure the warning is logged and the map is returned as filled so far.
        try (Reader reader = resource.openAsReader()) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return events;
            }
            for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject registration = entry.getValue().getAsJsonObject();
                // Gson's getAsBoolean also reads the string "true" as true, while any other
                // non-boolean primitive gives false.
                boolean replace = registration.has("replace")
                    && registration.get("replace").isJsonPrimitive()
                    && registration.get("replace").getAsBoolean();
                events.put(entry.getKey(), replace);
            }
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Conflict Radar could not parse sounds.json from pack {}", resource.sourcePackId(), ex);
        }
        return events;
    }

    /**
     * The winner is the last resource in the stack and the losers are all earlier ones. A single
     * unreadable candidate stops the comparison and is reported as MOD_VS_MOD, because equality
     * can no longer be shown.
     */
    private static Optional<Conflict> classify(String root, ResourceLocation location, List<Resource> stack) {
        if (ScanProfile.TAG_ROOT.equals(root)) {
            return classifyTag(location, stack);
        }

        String winner = stack.get(stack.size() - 1).sourcePackId();
        List<String> losers = new ArrayList<>();
        for (int i = 0; i < stack.size() - 1; i++) {
            losers.add(stack.get(i).sourcePackId());
        }

        List<Candidate> candidates = new ArrayList<>();
        for (Resource resource : stack) {
            byte[] content = read(resource);
            if (content == null) {
                // unreadable candidate: can't prove equality, report it as mod vs mod
                return Optional.of(new Conflict(location, winner, losers, ConflictKind.MOD_VS_MOD));
            }
            candidates.add(new Candidate(resource.sourcePackId(), content));
        }
        return Optional.of(new Conflict(location, winner, losers, kindOf(location.getPath(), candidates)));
    }

    /**
     * Reports a tag whose last {@code replace: true} file cleared entries that earlier non-platform packs
     * contributed; empty if nothing was lost.
     */
    private static Optional<Conflict> classifyTag(ResourceLocation location, List<Resource> stack) {
        // Unreadable tag files become TagFile.EMPTY, so they neither clear the tag nor protect
        // entries from being lost.
        List<TagContribution> contributions = stack.stream()
            .map(resource -> {
                TagFile file = tagEntries(resource);
                return new TagContribution(resource.sourcePackId(), file.replace(), file.values());
            })
            .toList();

        Map<String, String> lostFromMods = lostFromMods(contributions);
        if (lostFromMods.isEmpty()) {
            return Optional.empty();
        }

        // the pack blamed is the last one that cleared the tag
        String replacer = contributions.stream()
            .filter(TagContribution::replace)
            .reduce((first, second) -> second)
            .map(TagContribution::packId)
            .orElseThrow();
        // lostFromMods keeps insertion order, so the blamed packs come out in the order their
        // first lost entry was seen, with duplicates removed.
        List<String> contributors = lostFromMods.values().stream().distinct().toList();
        return Optional.of(new Conflict(location, replacer, contributors, ConflictKind.TAG_REPLACE, String.join(", ", lostFromMods.keySet())));
    }

    /** One pack's view of a tag file handed to {@link #lostFromMods}. */
    record TagContribution(String packId, boolean replace, Set<String> values) {
    }

    /**
     * Entries listed before the last clearing pack that neither the clearing pack nor any later pack lists again.
     * Keys are entries, values the first pack that contributed them; entries from vanilla or loader packs are left out.
     */
    static Map<String, String> lostFromMods(List<TagContribution> stack) {
        // Worked example with the stack [vanilla{a}, modA{b,c}, modB replace{c}, modC{}]:
        // lastReplacer is 2, and sourceOf starts as {a:vanilla, b:modA, c:modA}. modB lists c
        // again, which drops it, and the vanilla filter drops a, leaving {b:modA}.
        int lastReplacer = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).replace()) {
                lastReplacer = i;
            }
        }
        // -1 means no pack cleared the tag; 0 means the first pack cleared it, with nothing below
        // it.
        if (lastReplacer < 1) {
            return Map.of(); // nothing before the clear to lose
        }

        // entry -> pack that contributed it, for everything the clear could have wiped
        Map<String, String> sourceOf = new LinkedHashMap<>();
        for (int i = 0; i < lastReplacer; i++) {
            for (String entry : stack.get(i).values()) {
                // putIfAbsent credits an entry to the lowest pack that lists it.
                sourceOf.putIfAbsent(entry, stack.get(i).packId());
            }
        }
        // drop entries that the clearing pack or a later pack lists again
        for (int i = lastReplacer; i < stack.size(); i++) {
            stack.get(i).values().forEach(sourceOf::remove);
        }

        // entries from vanilla or loader packs are not reported
        Map<String, String> lost = new LinkedHashMap<>();
        sourceOf.forEach((entry, packId) -> {
            if (!isPlatformPack(packId)) {
                lost.put(entry, packId);
            }
        });
        return lost;
    }

    /**
     * EMPTY is not replacing and lists no values, which makes a broken file a no-op in
     * lostFromMods.
     */
    private record TagFile(boolean replace, Set<String> values) {
        static final TagFile EMPTY = new TagFile(false, Set.of());
    }

    /**
     * A tag file's {@code replace} flag and the ids it lists directly; {@link TagFile#EMPTY} if the file
     * can't be read or parsed.
     */
    private static TagFile tagEntries(Resource resource) {
        try (Reader reader = resource.openAsReader()) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return TagFile.EMPTY;
            }
            JsonObject object = parsed.getAsJsonObject();
            boolean replace = object.has("replace")
                && object.get("replace").isJsonPrimitive()
                && object.get("replace").getAsBoolean();
            Set<String> values = new LinkedHashSet<>();
            if (object.has("values") && object.get("values").isJsonArray()) {
                // Plain strings and object entries carrying an id are collected, and other shapes
                // are ignored. An id that is not a primitive throws, so the whole file falls back
                // to EMPTY.
                for (JsonElement entry : object.getAsJsonArray("values")) {
                    if (entry.isJsonPrimitive()) {
                        values.add(entry.getAsString());
                    } else if (entry.isJsonObject() && entry.getAsJsonObject().has("id")) {
                        values.add(entry.getAsJsonObject().get("id").getAsString());
                    }
                }
            }
            return new TagFile(replace, values);
        } catch (IOException | RuntimeException ex) {
            LOGGER.warn("Conflict Radar could not parse a tag file from pack {}", resource.sourcePackId(), ex);
            return TagFile.EMPTY;
        }
    }

    /**
     * content holds the raw bytes, which are only compared through sameContent.
     */
    record Candidate(String packId, byte[] content) {
    }

    /**
     * Decides the severity of a contested resource, given the content of every pack that ships one.
     *
     * <p>Only two different <em>mods</em> shipping different content at the same path count as
     * {@link ConflictKind#MOD_VS_MOD}. Identical candidates are harmless; otherwise the override is
     * treated as a vanilla override.
     */
    static ConflictKind kindOf(String path, List<Candidate> candidates) {
        // Example: vanilla X, modA Y and modB Y disagree overall, but the mods agree, giving
        // VANILLA_OVERRIDE. With modA Y and modB Z, there are two mod ids, giving MOD_VS_MOD. With
        // mod/foo and mod/foo:extra there is only the id foo, giving VANILLA_OVERRIDE.
        if (allAgree(path, candidates)) {
            return ConflictKind.HARMLESS;
        }
        
        List<Candidate> mods = candidates.stream()
                .filter(candidate -> !isPlatformPack(candidate.packId()))
                .toList();
        // When at most one non-platform pack is present, allAgree is true, so that case also ends
        // as VANILLA_OVERRIDE.
        if (allAgree(path, mods)) {
            return ConflictKind.VANILLA_OVERRIDE;
        }
        
        long modIds = mods.stream()
                .map(candidate -> modIdOf(candidate.packId()))
                .distinct()
                .count();
                
        // Differences within a single mod id are not a mod-vs-mod conflict.
        if (modIds < 2) {
            return ConflictKind.VANILLA_OVERRIDE;
        }
        
        return ConflictKind.MOD_VS_MOD;
    }

    private static String modIdOf(String packId) {
        // A leading "mod/" is stripped and anything from the first colon on is dropped, so
        // "mod/create:extras" becomes "create".
        String id = packId.startsWith("mod/") ? packId.substring("mod/".length()) : packId;
        int colon = id.indexOf(':');
        return colon < 0 ? id : id.substring(0, colon);
    }

    private static boolean allAgree(String path, List<Candidate> candidates) {
        // Zero or one candidate counts as agreement, which is what lets kindOf pass a filtered
        // list that may be short.
        if (candidates.size() < 2) {
            return true;
        }
        byte[] reference = candidates.get(0).content();
        // Every candidate is compared against the first one only.
        return candidates.stream().allMatch(candidate -> sameContent(path, reference, candidate.content()));
    }

    private static boolean isPlatformPack(String packId) {
        // These three ids are the packs treated as platform in both kindOf and lostFromMods.
        return VANILLA_PACK.equals(packId) || "neoforge".equals(packId) || "mod/neoforge".equals(packId);
    }

    /** Semantic comparison for JSON content (whitespace/key-order insensitive), byte equality otherwise. */
    static boolean sameContent(String path, byte[] leftBytes, byte[] rightBytes) {
        // Only content that fails to parse as JSON falls back to byte comparison, so a malformed
        // file matches only an identical malformed file.
        if (path.endsWith(".json") || path.endsWith(".mcmeta")) {
            try {
                JsonElement left = JsonParser.parseString(new String(leftBytes, StandardCharsets.UTF_8));
                JsonElement right = JsonParser.parseString(new String(rightBytes, StandardCharsets.UTF_8));
                return left.equals(right);
            } catch (JsonParseException ignored) {
                // fall through to byte comparison
            }
        }
        return Arrays.equals(leftBytes, rightBytes);
    }

    /**
     * Returns null instead of throwing so that classify can turn an unreadable candidate into a
     * MOD_VS_MOD report. Only IOException is caught.
     */
    private static byte[] read(Resource resource) {
        try (InputStream in = resource.open()) {
            return in.readAllBytes();
        } catch (IOException ex) {
            LOGGER.warn("Conflict Radar could not read a candidate from pack {}", resource.sourcePackId(), ex);
            return null;
        }
    }
}
