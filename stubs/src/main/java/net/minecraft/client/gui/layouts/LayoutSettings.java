// Stand-in for Minecraft's LayoutSettings: per-child padding and cross-axis alignment inside a layout.
package net.minecraft.client.gui.layouts;

public class LayoutSettings {
    int paddingTop, paddingBottom;
    /** 0 = top, 0.5 = centred, 1 = bottom of the row's spare height. */
    float yAlign;

    public LayoutSettings paddingTop(int padding) {
        paddingTop = padding;
        return this;
    }

    public LayoutSettings paddingBottom(int padding) {
        paddingBottom = padding;
        return this;
    }

    public LayoutSettings paddingVertical(int padding) {
        paddingTop = padding;
        paddingBottom = padding;
        return this;
    }

    public LayoutSettings alignVertically(float align) {
        yAlign = align;
        return this;
    }
}
