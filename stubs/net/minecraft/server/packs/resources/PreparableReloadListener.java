package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Stand-in for Minecraft's reload listener: prepares off the game thread, waits at the barrier
 * for every other listener, then applies on the game thread.
 */
public interface PreparableReloadListener {

    CompletableFuture<Void> reload(PreparationBarrier stage, ResourceManager resourceManager,
            ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
            Executor backgroundExecutor, Executor gameExecutor);

    String getName();

    /** Holds each listener's prepared result until all listeners have prepared. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T preparations);
    }
}
