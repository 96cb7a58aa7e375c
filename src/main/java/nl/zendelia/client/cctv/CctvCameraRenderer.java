package nl.zendelia.client.cctv;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

import nl.zendelia.cctv.CctvCameraBlock;
import nl.zendelia.cctv.CctvCameraBlockEntity;
import nl.zendelia.client.block.ScreenText;
import nl.zendelia.client.ui.UiKit;

import org.jspecify.annotations.Nullable;

/**
 * The CCTV camera: a mount on its floor, wall or ceiling and a camera head turned to the block
 * entity's yaw and pitch. A red light on the head burns while someone watches through it.
 */
public class CctvCameraRenderer implements BlockEntityRenderer<CctvCameraBlockEntity, CctvCameraRenderer.State> {

    /**
     * Filled on extraction and read on submit. The defaults match the block's default state.
     */
    public static class State extends BlockEntityRenderState {
        AttachFace face = AttachFace.WALL;
        Direction facing = Direction.NORTH;
        float yaw;
        float pitch;
        boolean watched;
    }

    private static final int BODY = 0xFFE6E6EA;
    private static final int DARK = 0xFF3A3A3F;
    private static final int LENS = 0xFF141418;
    private static final int GLASS = 0xFF22385A;
    private static final int LIGHT_ON = 0xFFFF3B30;
    private static final int LIGHT_OFF = 0xFF4A1A18;

    public CctvCameraRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CctvCameraBlockEntity be, State state, float partialTicks,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPos, crumbling);
        BlockState bs = be.getBlockState();
        // A state without these properties draws as a wall mount facing north.
        state.face = bs.hasProperty(CctvCameraBlock.FACE) ? bs.getValue(CctvCameraBlock.FACE) : AttachFace.WALL;
        state.facing = bs.hasProperty(CctvCameraBlock.FACING) ? bs.getValue(CctvCameraBlock.FACING) : Direction.NORTH;
        state.yaw = be.yaw();
        state.pitch = be.pitch();
        // Any viewer count above zero lights the head.
        state.watched = be.viewers() > 0;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
        // The light level taken by the base extraction; every box except a lit light uses it.
        int light = state.lightCoords;

        // The mount runs from the surface the camera hangs on to the block centre, where the head
        // pivots; CctvView puts the viewer's eye in front of that same centre.
        pose.pushPose();
        switch (state.face) {
            case FLOOR -> {
                // A 6x6 pixel plate on the floor and a post up to y 8, the block centre.
                box(pose, out, 5, 0, 5, 11, 1, 11, DARK, light);
                box(pose, out, 7, 1, 7, 9, 8, 9, DARK, light);
            }
            case CEILING -> {
                box(pose, out, 5, 15, 5, 11, 16, 11, DARK, light);
                // The floor mount mirrored: plate at the top, post down to y 8.
                box(pose, out, 7, 8, 7, 9, 15, 9, DARK, light);
            }
            case WALL -> {
                // After face() the block's front looks out of FACING, so the wall is at local z 16.
                ScreenText.face(pose, state.facing);
                // Plate against the wall at z 15 to 16, arm out to z 8, the centre.
                box(pose, out, 5, 5, 15, 11, 11, 16, DARK, light);
                box(pose, out, 7, 7, 8, 9, 9, 15, DARK, light);
            }
        }
        pose.popPose();

        // The head, modelled looking along +z around its pivot. Minecraft's yaw turns +z (south)
        // towards west, hence the negative angle; positive pitch tips it down.
        pose.pushPose();
        // The pivot is the block centre, half a block on each axis.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.rotate(Axis.YP.rotationDegrees(-state.yaw));
        // Pitch comes after yaw, so it tips the head about its own turned x axis, not the block's.
        pose.rotate(Axis.XP.rotationDegrees(state.pitch));
        // The body spans 5x4x8 pixels around the pivot, its front at z 4; lens and glass sit in
        // front of it.
        box(pose, out, -2.5f, -2, -4, 2.5f, 2, 4, BODY, light);
        // a sun visor over the top, reaching past the lens
        box(pose, out, -3, 2, -3, 3, 2.5f, 5.5f, DARK, light);
        box(pose, out, -1.5f, -1.5f, 4, 1.5f, 1.5f, 5, LENS, light);
        box(pose, out, -1, -1, 5, 1, 1, 5.2f, GLASS, light);
        // The light shines full bright so it reads in the dark, and only while watched.
        box(pose, out, 1.7f, 1, 4, 2.3f, 1.6f, 4.3f, state.watched ? LIGHT_ON : LIGHT_OFF,
                state.watched ? ScreenText.FULL_BRIGHT : light);
        pose.popPose();
    }

    /**
     * A box between two corners given in pixels (sixteenths of a block), drawn as six flat faces.
     * Each face is shaded like a block face, lit from above, so the flat colours still read as a
     * solid.
     */
    private static void box(PoseStack pose, SubmitNodeCollector out, float x0, float y0, float z0,
                            float x1, float y1, float z1, int argb, int light) {
        // Sizes come from the pixel corners before they are scaled, e.g. 5 to 11 gives w = 6/16 =
        // 0.375.
        float w = (x1 - x0) / 16f, h = (y1 - y0) / 16f, d = (z1 - z0) / 16f;
        x0 /= 16f; y0 /= 16f; z0 /= 16f;
        x1 /= 16f; y1 /= 16f; z1 /= 16f;
        // Every face is the same quad in the xy plane facing +z, turned so it faces outwards.
        face(pose, out, x0, y0, z1, null, 0, w, h, UiKit.shade(argb, 0.8f), light);          // front
        // Turned 180 about y, the quad runs from x1 back to x0, so it starts at x1.
        face(pose, out, x1, y0, z0, Axis.YP, 180, w, h, UiKit.shade(argb, 0.8f), light);     // back
        face(pose, out, x1, y0, z1, Axis.YP, 90, d, h, UiKit.shade(argb, 0.6f), light);      // right
        face(pose, out, x0, y0, z0, Axis.YP, -90, d, h, UiKit.shade(argb, 0.6f), light);     // left
        face(pose, out, x0, y1, z1, Axis.XP, -90, w, d, argb, light);                        // top
        face(pose, out, x0, y0, z0, Axis.XP, 90, w, d, UiKit.shade(argb, 0.5f), light);      // bottom
    }

    /**
     * Draws one w by h quad from the current origin, turned by the given axis and angle.
     */
    private static void face(PoseStack pose, SubmitNodeCollector out, float x, float y, float z,
                             @Nullable Axis axis, float degrees, float w, float h, int argb, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        if (axis != null) pose.rotate(axis.rotationDegrees(degrees));
        // A text background quad serves as a flat coloured face, with polygon offset.
        out.submitTextBackground(pose, 0f, 0f, w, h, argb, Font.DisplayMode.POLYGON_OFFSET, light);
        pose.popPose();
    }
}
