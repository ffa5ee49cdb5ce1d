package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Stand-in for the game and its loader: plays a physical client with its integrated server over
 * pack folders. It loads the mod from the classes beside its {@code neoforge.mods.toml}, reloads
 * the client resources and the server data, then runs console commands typed on standard input.
 *
 * <p>Arguments: the packs folder, then the pack ids in load order, each a subfolder of it, e.g.
 * {@code example vanilla mod/alpha mod/beta}.
 */
public final class Main {

    /** The data registries that the integrated server lists. */
    private static final List<String> DATA_REGISTRIES =
        List.of("loot_table", "worldgen/biome", "damage_type", "enchantment", "painting_variant");

    private Main() {}

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        List<String> packIds = List.of(args).subList(1, args.length);

        IEventBus gameBus = BusBuilder.builder().build();
        IEventBus modBus = BusBuilder.builder().build();
        loadMods(packIds, gameBus, modBus);

        reload(modBus.post(new RegisterClientReloadListenersEvent()).getListeners(),
            new ResourceManager(folder, packIds, "assets"));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        gameBus.post(new RegisterCommandsEvent(dispatcher));
        RegistryAccess registries = new RegistryAccess(DATA_REGISTRIES.stream()
            .map(path -> ResourceLocation.fromNamespaceAndPath("minecraft", path)).toList());
        reload(gameBus.post(new AddReloadListenerEvent(registries)).getListeners(),
            new ResourceManager(folder, packIds, "data"));

        // The server console: permission level 4, chat lines printed as plain text.
        CommandSourceStack console = new CommandSourceStack(4, line -> System.out.println(line.getString()));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // A leading slash is dropped, so "/conflictradar" runs too.
            String command = line.strip().replaceFirst("^/", "");
            try {
                dispatcher.execute(command, console);
            } catch (CommandSyntaxException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Fills the mod list with the platform, the {@code @Mod} ids and the ids of the {@code mod/}
     * packs, constructs each {@code @Mod} class and registers each client-side
     * {@code @EventBusSubscriber} on the bus it names.
     */
    private static void loadMods(List<String> packIds, IEventBus gameBus, IEventBus modBus) throws Exception {
        List<Class<?>> classes = modClasses();
        Set<String> modIds = new LinkedHashSet<>(List.of("minecraft", "neoforge"));
        classes.stream().filter(type -> type.isAnnotationPresent(Mod.class))
            .forEach(type -> modIds.add(type.getAnnotation(Mod.class).value()));
        packIds.stream().filter(id -> id.startsWith("mod/"))
            .forEach(id -> modIds.addAll(Arrays.asList(id.substring("mod/".length()).split(","))));
        ModList.load(modIds);

        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getDeclaredConstructor().newInstance();
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : gameBus).register(type);
            }
        }
    }

    /** Every class in the folder that holds {@code META-INF/neoforge.mods.toml}. */
    private static List<Class<?>> modClasses() throws Exception {
        // Two levels up from META-INF/neoforge.mods.toml is the classes root, so relative paths
        // turn into class names.
        Path root = Path.of(Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI())
            .getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            List<String> names = files.map(file -> root.relativize(file).toString())
                .filter(name -> name.endsWith(".class"))
                .map(name -> name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.'))
                .toList();
            List<Class<?>> classes = new ArrayList<>();
            for (String name : names) {
                classes.add(Class.forName(name, false, Main.class.getClassLoader()));
            }
            return classes;
        }
    }

    /**
     * Reloads {@code listeners} over {@code resources} as the game does: preparations on a
     * background executor, each listener let through the barrier, its last step run on this
     * thread. Returns once every listener has finished.
     */
    public static void reload(List<PreparableReloadListener> listeners, ResourceManager resources)
            throws InterruptedException {
        ProfilerFiller profiler = new ProfilerFiller() {};
        BlockingQueue<Runnable> gameThread = new LinkedBlockingQueue<>();
        // This barrier lets each listener through at once. The game holds them until every
        // listener has reached it.
        CompletableFuture<Void> done = CompletableFuture.allOf(listeners.stream()
            .map(listener -> listener.reload(CompletableFuture::completedFuture, resources, profiler, profiler,
                ForkJoinPool.commonPool(), gameThread::add))
            .toArray(CompletableFuture[]::new));
        // Wakes this thread when a listener fails before it reaches the game executor.
        done.whenComplete((ignored, failure) -> gameThread.add(() -> {}));
        while (!done.isDone()) {
            gameThread.take().run();
        }
        // Rethrows a listener's failure, wrapped in a CompletionException.
        done.join();
    }
}
