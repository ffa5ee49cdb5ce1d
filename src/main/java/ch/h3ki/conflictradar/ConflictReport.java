/*
 * Holds the outcome of one scan and turns it into output. The methods of and problems filter the
 * immutable conflict list by kind. publishSelf logs a verdict plus one warning per problem, then
 * writes the text built by render to reportFile. render stacks the sections in a fixed order:
 * problems first, then the expected kinds, then the load-order resolutions and a closing note.
 * Filtering keeps the conflicts' original order; only renderSection regroups them, by winner.
 */
package ch.h3ki.conflictradar;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** The result of a scan: every clash, plus how long it took. */
public record ConflictReport(List<Conflict> conflicts, int inspected, long elapsedMillis, int packs, String label, Path reportFile) {

    private static final Logger LOGGER = LogUtils.getLogger();

    public ConflictReport {
        // The list is stored as an unmodifiable copy, so of, problems and every renderer see the
        // list the report was built with.
        conflicts = List.copyOf(conflicts);
    }

    /**
     * Filters the full list in its original order and builds a new list on each call.
     */
    public List<Conflict> of(ConflictKind kind) {
        return conflicts.stream().filter(c -> c.kind() == kind).toList();
    }

    /**
     * The kinds that indicate trouble - everything a reader should look at before they look at anything else.
     */
    private static final List<ConflictKind> PROBLEMS = List.of(
            ConflictKind.TAG_REPLACE,
            ConflictKind.SOUND_REPLACE,
            ConflictKind.RECIPE_COLLISION,
            ConflictKind.MOD_VS_MOD);

    /**
     * The clashes that are worth a modpack maintainer's attention.
     *
     * Only the kinds listed in {@link #PROBLEMS} mean one pack destroyed another's work; everything
     * else is shown too, but labelled as expected.
     */
    public List<Conflict> problems() {
        // Kinds stay mixed in list order rather than grouped; contains on the four-item list is
        // cheap.
        return conflicts.stream().filter(c -> PROBLEMS.contains(c.kind())).toList();
    }

    /**
     * Output order is a scan summary, then the verdict (info when clean, warn with per-kind counts
     * otherwise), then per-conflict warnings for recipes, tag wipes, sound wipes and mod-vs-mod,
     * and finally the file write.
     */
    public void publishSelf() {
        List<Conflict> tagReplaces = of(ConflictKind.TAG_REPLACE);
        List<Conflict> soundReplaces = of(ConflictKind.SOUND_REPLACE);
        List<Conflict> suspicious = of(ConflictKind.MOD_VS_MOD);
        List<Conflict> recipeCollisions = of(ConflictKind.RECIPE_COLLISION);
        // This equals the sum of the four list sizes above, since PROBLEMS holds exactly those
        // four kinds.
        int problems = problems().size();

        LOGGER.info("[Conflict Radar] {}: scanned {} resources across {} packs in {} ms.",
                label, inspected, packs, elapsedMillis);
        // The verdict comes first; the per-conflict lines below it are supporting detail.
        if (problems == 0) {
            LOGGER.info("[Conflict Radar] {}: no problems found. ({} vanilla overrides and {} identical duplicates, both expected.)",
                    label, of(ConflictKind.VANILLA_OVERRIDE).size(), of(ConflictKind.HARMLESS).size());
        } else {
            LOGGER.warn("[Conflict Radar] {}: {} PROBLEM(S) - {} tag-wipe, {} sound-wipe, {} recipe-collision, {} mod-vs-mod.",
                    label, problems, tagReplaces.size(), soundReplaces.size(), recipeCollisions.size(), suspicious.size());
            // The expected kinds are only counted; no per-conflict lines are logged for them.
            LOGGER.info("[Conflict Radar] {}: also {} vanilla overrides and {} identical duplicates - both expected, not listed above.",
                    label, of(ConflictKind.VANILLA_OVERRIDE).size(), of(ConflictKind.HARMLESS).size());
        }

        // Recipe collisions log losers as the involved packs; the winner is not printed for them.
        for (Conflict conflict : recipeCollisions) {
            LOGGER.warn("[Conflict Radar] recipe collision between {} - the game picks one: {}",
                    conflict.losers(), conflict.detail());
        }
        for (Conflict conflict : tagReplaces) {
            LOGGER.warn("[Conflict Radar] {} -> '{}' dropped entries that {} added: {}",
                    conflict.location(), conflict.winner(), conflict.losers(), conflict.detail());
        }
        for (Conflict conflict : soundReplaces) {
            LOGGER.warn("[Conflict Radar] {} event '{}' -> '{}' declares replace:true and silences {}",
                    conflict.location(), conflict.detail(), conflict.winner(), conflict.losers());
        }
        for (Conflict conflict : suspicious) {
            LOGGER.warn("[Conflict Radar] {} -> '{}' wins, discarding {}",
                    conflict.location(), conflict.winner(), conflict.losers());
        }
        try {
            // Files.writeString with no options creates the file or truncates an existing one; the
            // parent directory must already exist, or an IOException follows.
            Files.writeString(reportFile, render(), StandardCharsets.UTF_8);
            LOGGER.info("[Conflict Radar] {} report written to {}", label, reportFile.toAbsolutePath());
        } catch (IOException e) {
            LOGGER.error("[Conflict Radar] Could not write the report to {}", reportFile.toAbsolutePath(), e);
        }
    }

    /**
     * Builds the plain-text report: the title and its underline, the problem count, the scan
     * statistics, the recipe section, five kind sections from problems down to harmless, the
     * resolution advice and a closing note.
     */
    private String render() {
        StringBuilder out = new StringBuilder();
        out.append("Modpack Conflict Radar - ").append(label).append('\n');
        // Twenty-five is the length of the title prefix, so the underline matches the title; a
        // label "Assets" gives thirty-one '=' signs.
        out.append("=".repeat(25 + label.length())).append("\n\n");

        int problems = problems().size();
        out.append("PROBLEMS FOUND      : ").append(problems).append('\n');
        // An extra indented line appears only when nothing is wrong, aligned under the value
        // column.
        if (problems == 0) {
            out.append("                      Nothing here needs your attention.\n");
        }
        out.append('\n');

        out.append("Packs in load order : ").append(packs).append('\n');
        out.append("Resources inspected : ").append(inspected).append('\n');
        out.append("Scan time           : ").append(elapsedMillis).append(" ms\n");
        // This counts every kind, including harmless and vanilla ones, so it can exceed PROBLEMS
        // FOUND.
        out.append("Contested resources : ").append(conflicts.size())
                .append("  (most of these are expected - see the bottom two sections)\n\n");

        // Problems first, with no scrolling required. Everything below them is context.
        renderRecipes(out);
        renderSection(out, ConflictKind.TAG_REPLACE,
                "TAG WIPE - entries other mods added to a tag are gone ('replace: true' dropped them)");
        renderSection(out, ConflictKind.SOUND_REPLACE,
                "SOUND WIPE - 'replace: true' on a sound event silences what other packs registered");
        renderSection(out, ConflictKind.MOD_VS_MOD, "SUSPICIOUS - one mod silently overrides another");
        renderSection(out, ConflictKind.VANILLA_OVERRIDE, "EXPECTED - a mod deliberately replaces a vanilla file");
        renderSection(out, ConflictKind.HARMLESS, "HARMLESS - the candidates are byte-identical");

        renderResolutions(out);

        out.append("Note: resources the game merges across packs (tags and sound events without 'replace',\n");
        out.append("language files) are not listed - several packs contributing to them is normal.\n");
        return out.toString();
    }

    /**
     * Load-order resolutions for tag, sound and mod-vs-mod conflicts.
     *
     * Tag and sound conflicts get a warning as well as a line: reordering only decides who wins.
     * Recipe collisions do not appear here at all - neither recipe is overwritten, so reordering
     * removes neither of them.
     */
    private void renderResolutions(StringBuilder out) {
        // Recipe, vanilla and harmless kinds are excluded from the resolution advice.
        List<Conflict> actionable = conflicts.stream()
                .filter(c -> c.kind() == ConflictKind.TAG_REPLACE
                        || c.kind() == ConflictKind.SOUND_REPLACE
                        || c.kind() == ConflictKind.MOD_VS_MOD)
                .toList();

        out.append("HOW TO RESOLVE\n");
        if (actionable.isEmpty()) {
            out.append("  Nothing to resolve.\n\n");
            return;
        }
        out.append("  Paste into config/fml.toml to hand a resource to the mod that currently loses.\n");
        out.append("  Each line makes the named mod load last, which makes it win.\n\n");

        // Stays false when Resolution.forConflict returns no options for every actionable
        // conflict, and that triggers the fallback message below.
        boolean any = false;
        for (Conflict conflict : actionable) {
            List<Resolution> options = Resolution.forConflict(conflict);
            // A conflict without options is skipped entirely, including its location line.
            if (options.isEmpty()) {
                continue;
            }
            any = true;
            out.append("  ").append(conflict.location()).append('\n');
            for (Resolution option : options) {
                out.append("    to let '").append(option.promoted()).append("' win over '")
                        .append(option.demoted()).append("':\n");
                out.append("      ").append(option.tomlLine()).append('\n');
            }
            // Only tag and sound replacements get the warning; MOD_VS_MOD is left without it.
            if (conflict.kind() == ConflictKind.TAG_REPLACE || conflict.kind() == ConflictKind.SOUND_REPLACE) {
                out.append("    NOTE: this only swaps who wins - '").append(conflict.winner())
                        .append("' would then lose ITS entries.\n");
                out.append("          A wiped tag usually wants both sets merged, which load order cannot do.\n");
                out.append("          The real fix is 'replace: false' in the offending mod. Report it upstream.\n");
            }
        }
        // Reached only when actionable was non-empty but no conflict produced options.
        if (!any) {
            out.append("  No conflict can be fixed by reordering - every loser is vanilla or a data pack,\n");
            out.append("  and those are not part of the mod ordering graph.\n");
        }
        out.append('\n');
    }

    private void renderRecipes(StringBuilder out) {
        List<Conflict> section = of(ConflictKind.RECIPE_COLLISION);
        // The heading always carries the count, even when it is zero.
        out.append("RECIPE COLLISION - same ingredients, different results (").append(section.size()).append(")\n");
        if (section.isEmpty()) {
            out.append("  none\n\n");
            return;
        }
        for (Conflict conflict : section) {
            // Here losers is printed as the list of packs involved.
            out.append("  packs involved: ").append(String.join(", ", conflict.losers())).append('\n');
            // detail holds the colliding recipes separated by " | ".
            for (String recipe : conflict.detail().split(" \\| ")) {
                out.append("    ").append(recipe).append('\n');
            }
        }
        out.append("\n  Load order does NOT fix these: both recipes load, neither is overwritten.\n");
        out.append("  Remove one with a data pack, or install a recipe picker so the player chooses.\n\n");
    }

    private void renderSection(StringBuilder out, ConflictKind kind, String heading) {
        List<Conflict> section = of(kind);
        out.append(heading).append(" (").append(section.size()).append(")\n");
        if (section.isEmpty()) {
            out.append("  none\n\n");
            return;
        }
        // groupingBy collects into a HashMap, so winner groups come out in no defined order, while
        // entries within a group keep list order; a null winner throws.
        Map<String, List<Conflict>> byWinner = section.stream().collect(Collectors.groupingBy(Conflict::winner));
        byWinner.forEach((winner, entries) -> {
            out.append("  ").append(winner).append(" wins ").append(entries.size()).append(" resource(s):\n");
            for (Conflict conflict : entries) {
                out.append("    ").append(conflict.location());
                // Sound conflicts name their event from detail, and the event is skipped when
                // detail is empty.
                if (conflict.kind() == ConflictKind.SOUND_REPLACE && !conflict.detail().isEmpty()) {
                    out.append("  event '").append(conflict.detail()).append('\'');
                }
                out.append("  (over ").append(String.join(", ", conflict.losers())).append(")\n");
                if (conflict.kind() == ConflictKind.TAG_REPLACE && !conflict.detail().isEmpty()) {
                    // Tag detail is a comma-space list, and each entry becomes its own 'lost:'
                    // line, so an entry that contains ', ' is split as well.
                    for (String lost : conflict.detail().split(", ")) {
                        out.append("        lost: ").append(lost).append('\n');
                    }
                }
            }
        });
        out.append('\n');
    }
}
