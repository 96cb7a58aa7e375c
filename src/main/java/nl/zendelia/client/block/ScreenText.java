package nl.zendelia.client.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

import nl.zendelia.ZendeLia;

/**
 * Helpers for drawing full-bright text and rectangles on a block face.
 */
public final class ScreenText {

    private ScreenText() {}

    /** The mod's UI font. */
    public static final FontDescription UI =
            new FontDescription.Resource(ZendeLia.id("ui"));

    /** Packed light value for maximum block and sky light. */
    public static final int FULL_BRIGHT = 0xF000F0;

    /** A drawing plane on a block face, in pixel units ({@code 0..16}) measured
        from its left and top edges at depth {@code z}. */
    public record Plane(float left, float top, float z) {

        /** Moves the pose to {@code (x, y)} on the plane and scales it so one
            font unit is {@code size} pixels; y is flipped so text grows downward. */
        void at(PoseStack pose, float x, float y, float size) {
            // Subtracting x and y from the plane edges moves right and down after the 180-degree
            // turn; the extra 0.06 pixels pulls the text just off the surface so it does not fight
            // the block face.
            pose.translate((left - x) / 16f, (top - y) / 16f, (z - 0.06f) / 16f);
            pose.rotate(Axis.YP.rotationDegrees(180));
            float s = size / 16f;
            // Negative y flips the font's downward-growing y axis into world space, where y grows
            // up.
            pose.scale(s, -s, s);
        }
    }

    public static void draw(PoseStack pose, SubmitNodeCollector out, Plane plane,
                            Component text, float x, float y, float size, int argb, boolean rightAligned) {
        pose.pushPose();
        // right-align by measuring the text and shifting it left
        float w = rightAligned ? width(text) * size : 0f;
        plane.at(pose, x - w, y, size);
        out.submitText(pose, 0f, 0f, text.getVisualOrderText(), false,
                Font.DisplayMode.POLYGON_OFFSET, FULL_BRIGHT, argb, 0, 0);
        pose.popPose();
    }

    /** A filled rectangle on the plane. */
    public static void rect(PoseStack pose, SubmitNodeCollector out, Plane plane,
                            float x0, float y0, float x1, float y1, int argb) {
        pose.pushPose();
        plane.at(pose, x0, y0, 0.125f);
        // Scale 0.125 makes one unit an eighth of a pixel, so pixel extents are multiplied by 8 to
        // give the rectangle its size in plane pixels.
        out.submitTextBackground(pose, 0f, 0f, (x1 - x0) * 8f, (y1 - y0) * 8f,
                argb, Font.DisplayMode.POLYGON_OFFSET, FULL_BRIGHT);
        pose.popPose();
    }

    /** Rotates the pose about the block's vertical centre line so that the
        south face points out of {@code facing}. */
    public static void face(PoseStack pose, Direction facing) {
        // Rotating about the block centre rather than its corner keeps the model inside its own
        // block space.
        pose.translate(0.5, 0.0, 0.5);
        pose.rotate(Axis.YP.rotationDegrees(-facing.toYRot() + 180));
        pose.translate(-0.5, 0.0, -0.5);
    }

    /** A literal text in the UI font. */
    public static Component ui(String s) {
        return Component.literal(s).withStyle(Style.EMPTY.withFont(UI));
    }

    /**
     * Needs the client font to be loaded, so this only works on the render thread after the game
     * has started.
     */
    public static int width(Component c) {
        return Minecraft.getInstance().font.width(c);
    }
}
