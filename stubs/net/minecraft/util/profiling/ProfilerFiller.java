package net.minecraft.util.profiling;

/** Stand-in for Minecraft's profiler: this mod only receives one, so it records nothing. */
public interface ProfilerFiller {
}
