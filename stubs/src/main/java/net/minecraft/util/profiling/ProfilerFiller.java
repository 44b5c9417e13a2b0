// Stand-in for Minecraft's net.minecraft.util.profiling.ProfilerFiller: a type only.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
