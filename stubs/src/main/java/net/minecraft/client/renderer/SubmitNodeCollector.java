// Stand-in for Minecraft's SubmitNodeCollector: receives what a renderer wants drawn; the stand-in draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;

public class SubmitNodeCollector {

    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode mode, int lightCoords, int color, int backgroundColor, int outlineColor) {
    }

    public void submitTextBackground(PoseStack pose, float x, float y, float width, float height, int color,
                                     Font.DisplayMode mode, int lightCoords) {
    }
}
