// Stand-in for Minecraft's FluidState: the fluid in a block; the stand-in has no liquid blocks, so it is always empty.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }

    public boolean isEmpty() {
        return true;
    }
}
