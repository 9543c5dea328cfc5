// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the frame's progress between game ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** The partial tick; {@code runsNormally} false asks for 1 while the game's ticking is frozen (the stand-in never freezes it). */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
