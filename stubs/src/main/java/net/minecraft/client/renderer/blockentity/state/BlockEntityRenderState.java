// Stand-in for Minecraft's BlockEntityRenderState: what a block entity renderer copied out of its block entity for one frame.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    /** Packed block and sky light at the block. */
    public int lightCoords;
}
