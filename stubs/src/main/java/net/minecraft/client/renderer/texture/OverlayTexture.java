// Stand-in for Minecraft's OverlayTexture: the packed overlay coordinates meaning "no hurt or flash tint".
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u = 0, v = 10 packed as (v << 16) | u. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
