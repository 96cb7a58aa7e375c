// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling-overlay type is named by the mod.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {

    /** The block-breaking overlay of the block being rendered; the stand-in never breaks blocks visibly. */
    public static final class CrumblingOverlay {
    }
}
