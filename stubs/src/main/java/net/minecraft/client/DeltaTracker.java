// Stand-in for Minecraft's DeltaTracker: how far the current frame is between two game ticks.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {

    /** 0 at a tick, approaching 1 just before the next; {@code runsNormally} asks for the value ignoring a pause. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
