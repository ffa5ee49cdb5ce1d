/*
 * Drives the mod end to end through the handlers the loader calls. Each test writes files into a
 * temporary packs folder and builds the matching event. ConflictRadar or ConflictRadarClient then
 * adds its listeners, and Main.reload runs them over a ResourceManager of the three packs. Scans
 * are checked through the text files they write, and the command through the chat lines it sends
 * to a CommandSourceStack. The last data report is kept by ConflictCommand outside any test
 * instance, which is why one test clears it with remember(null) before it starts.
 */
package ch.h3ki.conflictradar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The three jobs, each through the handler that the loader calls; reports land in the working directory. */
class JobsTest {

    /**
     * The pack ids, in load order with later ones winning: the tests expect mod/b to beat mod/a,
     * and both to beat vanilla.
     */
    private static final List<String> PACKS = List.of("vanilla", "mod/a", "mod/b");

    /**
     * JUnit gives each test a fresh folder, so files written by one test never reach another
     * test's scan.
     */
    @TempDir
    Path packs;

    @Test
    void dataScanReportsEveryKindAndTheFixes() throws Exception {
        // Each pair of writes contests one file, chosen so every kind appears. The biome and tick
        // function override vanilla with other content, giving EXPECTED. The identical structure
        // gives HARMLESS, and the differing loot tables give SUSPICIOUS.
        write("vanilla/data/minecraft/worldgen/biome/plains.json", "{\"temperature\": 0.8}");
        write("mod/a/data/minecraft/worldgen/biome/plains.json", "{\"temperature\": 0.9}");
        write("vanilla/data/minecraft/function/tick.mcfunction", "say vanilla");
        write("mod/a/data/minecraft/function/tick.mcfunction", "say a");
        write("mod/a/data/minecraft/structure/hut.nbt", "same blocks");
        write("mod/b/data/minecraft/structure/hut.nbt", "same blocks");
        write("mod/a/data/minecraft/loot_table/blocks/stone.json", "{\"pools\": [1]}");
        write("mod/b/data/minecraft/loot_table/blocks/stone.json", "{\"pools\": [2]}");
        // Same keys and values, in another order and layout. The test expects this file to join
        // hut.nbt under HARMLESS, giving the count of 2.
        write("mod/a/data/minecraft/advancement/root.json", "{\"a\": 1, \"b\": 2}");
        write("mod/b/data/minecraft/advancement/root.json", "{ \"b\": 2,\n  \"a\": 1 }");
        write("mod/a/data/minecraft/tags/item/logs.json", "{\"values\": [\"a:log\"]}");
        // mod/b sets replace without listing a:log again, so a:log from mod/a is expected to be
        // reported as lost.
        write("mod/b/data/minecraft/tags/item/logs.json", "{\"replace\": true, \"values\": [\"b:log\"]}");
        // Different namespaces and results, but the same ingredient list from shapeless, so the
        // test expects one recipe collision.
        write("mod/a/data/a/recipe/gear.json", shapeless("a:gear"));
        write("mod/b/data/b/recipe/gear.json", shapeless("b:gear"));

        scanData();

        String report = Files.readString(Path.of("conflict-radar-data.txt"));
        assertTrue(report.startsWith("Modpack Conflict Radar - server data\n" + "=".repeat(36) + "\n\n"), report);
        // PROBLEMS FOUND 3 counts the recipe collision, the lost tag entry and the loot-table
        // override. The EXPECTED and HARMLESS entries are listed but not counted. The
        // dependencyOverrides hint comes from the files where mod/b beats mod/a.
        for (String line : List.of("PROBLEMS FOUND      : 3",
                "RECIPE COLLISION - same ingredients, different results (1)",
                "    a:recipe/gear.json -> a:gear\n    b:recipe/gear.json -> b:gear",
                "    minecraft:tags/item/logs.json  (over mod/a)\n        lost: a:log",
                "SUSPICIOUS - one mod silently overrides another (1)",
                "    minecraft:loot_table/blocks/stone.json  (over mod/a)",
                "EXPECTED - a mod deliberately replaces a vanilla file (2)",
                "    minecraft:function/tick.mcfunction  (over vanilla)",
                "    minecraft:worldgen/biome/plains.json  (over vanilla)",
                "HARMLESS - the candidates are byte-identical (2)",
                "    minecraft:structure/hut.nbt  (over mod/a)",
                "    to let 'a' win over 'b':\n      dependencyOverrides.a = [\"+b\"]\n    NOTE: this only swaps")) {
            // The expected line is passed as the message, so a failure names the line that is
            // missing.
            assertTrue(report.contains(line), line);
        }
    }

    @Test
    void assetsScanReportsSoundWipesAndLeavesLanguageFilesOut() throws Exception {
        // In mod/b only block.stone.break sets replace, wiping mod/a's sound. block.stone.hit has
        // no replace, and the test expects it to be left out of the report.
        write("mod/a/assets/minecraft/sounds.json",
                "{\"block.stone.break\": {\"sounds\": [\"a:crunch\"]}, \"block.stone.hit\": {\"sounds\": [\"a:hit\"]}}");
        write("mod/b/assets/minecraft/sounds.json",
                "{\"block.stone.break\": {\"replace\": true, \"sounds\": [\"b:break\"]}, \"block.stone.hit\": {\"sounds\": [\"b:hit\"]}}");
        // The two language files differ, but the test expects no lang/ path anywhere in the
        // report.
        write("mod/a/assets/minecraft/lang/en_us.json", "{\"block.stone\": \"Rock\"}");
        write("mod/b/assets/minecraft/lang/en_us.json", "{\"block.stone\": \"Boulder\"}");
        // The texture is listed as a vanilla override but not counted, so PROBLEMS FOUND stays at
        // 1.
        write("vanilla/assets/minecraft/textures/block/stone.png", "vanilla pixels");
        write("mod/a/assets/minecraft/textures/block/stone.png", "mod pixels");

        scanAssets();

        String report = Files.readString(Path.of("conflict-radar-assets.txt"));
        assertTrue(report.contains("PROBLEMS FOUND      : 1"), report);
        assertTrue(report.contains("    minecraft:sounds.json  event 'block.stone.break'  (over mod/a)"), report);
        assertTrue(report.contains("    minecraft:textures/block/stone.png  (over vanilla)"), report);
        assertFalse(report.contains("block.stone.hit") || report.contains("lang/"), report);
    }

    @Test
    void commandRepeatsTheLastDataScan() throws Exception {
        write("mod/a/data/minecraft/loot_table/blocks/stone.json", "{\"pools\": [1]}");
        write("mod/b/data/minecraft/loot_table/blocks/stone.json", "{\"pools\": [2]}");
        scanData();

        List<String> chat = new ArrayList<>();
        // The command returns the problem count of the last data report: here the single
        // loot-table override.
        assertEquals(1, run(2, chat));
        assertEquals("  1 problem(s):", chat.get(2));
        assertEquals("  OVERRIDE  minecraft:loot_table/blocks/stone.json - 'mod/b' beats [mod/a]", chat.get(3));
        assertEquals("  Full report: conflict-radar-data.txt", chat.get(4));
        // Permission level 2 runs the command, but level 1 fails its requirement, so the
        // dispatcher treats it as unknown and throws.
        assertThrows(CommandSyntaxException.class, () -> run(1, chat));
    }

    @Test
    void commandFailsUntilADataScanHasFinished() throws Exception {
        // Clears any report an earlier test left with ConflictCommand, so this test starts with
        // none.
        ConflictCommand.remember(null);
        write("mod/a/assets/minecraft/textures/block/stone.png", "a");
        write("mod/b/assets/minecraft/textures/block/stone.png", "b");
        // Only an asset scan runs, and the test expects it not to give the command a report.
        scanAssets();

        List<String> chat = new ArrayList<>();
        // Even at level 4 the result is 0, and the only chat line is the not-finished notice.
        assertEquals(0, run(4, chat));
        assertEquals(List.of("Conflict Radar has not finished a scan yet."), chat);
    }

    @Test
    void commandListsFifteenProblemsAndCountsTheRest() throws Exception {
        // Seventeen conflicts of one kind, so the list must be cut.
        List<Conflict> conflicts = IntStream.range(0, 17)
                .mapToObj(i -> new Conflict(ResourceLocation.fromNamespaceAndPath("minecraft", "f" + i), "mod/b",
                        List.of("mod/a"), ConflictKind.MOD_VS_MOD))
                .toList();
        // Hands a report straight to the command, with no scan run first.
        ConflictCommand.remember(new ConflictReport(conflicts, 17, 0, 2, "server data", Path.of("report.txt")));

        List<String> chat = new ArrayList<>();
        // The result is the full count of 17, not the 15 lines shown. The last-but-one line
        // reports the rest: 17 - 15 = 2.
        assertEquals(17, run(4, chat));
        assertEquals(15, chat.stream().filter(line -> line.startsWith("  OVERRIDE")).count());
        assertEquals("  ... and 2 more", chat.get(chat.size() - 2));
    }

    /** Registers the command as the server does and runs it with the given permission level. */
    private static int run(int permissionLevel, List<String> chat) throws CommandSyntaxException {
        // A new dispatcher on every call, so the command is registered anew through the same
        // handler the server calls.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        ConflictRadar.onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        return dispatcher.execute("conflictradar", new CommandSourceStack(permissionLevel, line -> chat.add(line.getString())));
    }

    private void scanAssets() throws InterruptedException {
        // The client handler fills the event with its listeners, which are then reloaded over the
        // assets side of the three packs.
        RegisterClientReloadListenersEvent event = new RegisterClientReloadListenersEvent();
        ConflictRadarClient.onRegisterClientReloadListeners(event);
        Main.reload(event.getListeners(), new ResourceManager(packs, PACKS, "assets"));
    }

    private void scanData() throws InterruptedException {
        // The server side lists only two registries, loot_table and worldgen/biome, for the data
        // handler to see.
        AddReloadListenerEvent event = new AddReloadListenerEvent(new RegistryAccess(List.of(
                ResourceLocation.fromNamespaceAndPath("minecraft", "loot_table"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "worldgen/biome"))));
        ConflictRadar.onAddReloadListener(event);
        Main.reload(event.getListeners(), new ResourceManager(packs, PACKS, "data"));
    }

    private void write(String file, String content) throws IOException {
        write(packs, file, content);
    }

    /**
     * Creates the parent folders first, since pack files sit several levels deep.
     * RecipeScannerTest uses this static form with its own root.
     */
    static void write(Path root, String file, String content) throws IOException {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), content);
    }

    /**
     * Both ingredients name the same stick, once as a bare id and once as an item object. Only the
     * result varies, so any two recipes built here share ingredients.
     */
    static String shapeless(String result) {
        return "{\"type\": \"minecraft:crafting_shapeless\", \"ingredients\": [\"stick\", {\"item\": \"minecraft:stick\"}],"
                + " \"result\": {\"id\": \"" + result + "\"}}";
    }
}
