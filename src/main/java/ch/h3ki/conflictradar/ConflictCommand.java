/*
 * Keeps the latest scan report in a static AtomicReference and prints it on request through an
 * operator-only chat command. remember replaces the stored report. The command handler reads it
 * and sends a header, the problem lines built by describe, a count of unlisted problems and the
 * report file path. Until remember has run once, the command only replies with a failure.
 */
package ch.h3ki.conflictradar;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * {@code /conflictradar} - re-prints the most recent scan's verdict on demand.
 */
public final class ConflictCommand {

    /** The last remembered scan. {@code null} until a scan has been remembered. */
    private static final AtomicReference<ConflictReport> LAST = new AtomicReference<>();

    /**
     * Caps the printed problem lines: with 20 problems, 15 are shown, followed by '... and 5
     * more'.
     */
    private static final int MAX_LISTED = 15;

    private ConflictCommand() {}

    static void remember(ConflictReport report) {
        LAST.set(report);
    }

    /**
     * Only sources with permission level 2 pass the requirement and can run the command.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("conflictradar")
                .requires(source -> source.hasPermission(2))
                .executes(context -> report(context.getSource())));
    }

    /**
     * Returns 0 before any scan, 1 when the scan found no problems, and otherwise the number of
     * problems, which becomes the command's result.
     */
    private static int report(CommandSourceStack source) {
        // The reference is read once, so every line below describes the same report even if
        // remember runs in the meantime.
        ConflictReport report = LAST.get();
        if (report == null) {
            source.sendFailure(Component.literal("Conflict Radar has not finished a scan yet."));
            return 0;
        }

        List<Conflict> problems = report.problems();
        source.sendSuccess(() -> Component.literal("Conflict Radar")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD), false);
        source.sendSuccess(() -> Component.literal(
                "  %d resources across %d packs, scanned in %d ms".formatted(
                        report.inspected(), report.packs(), report.elapsedMillis())).withStyle(ChatFormatting.GRAY), false);

        if (problems.isEmpty()) {
            source.sendSuccess(() -> Component.literal("  No problems found.").withStyle(ChatFormatting.GREEN), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal("  %d problem(s):".formatted(problems.size()))
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), false);
        for (Conflict conflict : problems.stream().limit(MAX_LISTED).toList()) {
            source.sendSuccess(() -> Component.literal("  " + describe(conflict)).withStyle(ChatFormatting.YELLOW), false);
        }
        // This is negative when there are fewer than MAX_LISTED problems, hence the check.
        int hidden = problems.size() - MAX_LISTED;
        if (hidden > 0) {
            source.sendSuccess(() -> Component.literal("  ... and %d more".formatted(hidden))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.literal("  Full report: " + report.reportFile())
                .withStyle(ChatFormatting.GRAY), false);
        return problems.size();
    }

    /**
     * Only the four problem kinds reach this from report; the default branch would print just the
     * location.
     */
    private static String describe(Conflict conflict) {
        return switch (conflict.kind()) {
            case TAG_REPLACE -> "TAG WIPE  %s - '%s' dropped: %s".formatted(
                    conflict.location(), conflict.winner(), conflict.detail());
            case SOUND_REPLACE -> "SOUND     %s event '%s' silenced by '%s'".formatted(
                    conflict.location(), conflict.detail(), conflict.winner());
            case RECIPE_COLLISION -> "RECIPE    same ingredients, different results: %s".formatted(conflict.detail());
            case MOD_VS_MOD -> "OVERRIDE  %s - '%s' beats %s".formatted(
                    conflict.location(), conflict.winner(), conflict.losers());
            default -> conflict.location().toString();
        };
    }
}
