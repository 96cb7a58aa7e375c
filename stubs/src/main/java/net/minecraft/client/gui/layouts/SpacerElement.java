// Stand-in for Minecraft's SpacerElement: empty space of a fixed size inside a layout.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class SpacerElement implements LayoutElement {
    private final int width;
    private final int height;
    private int x, y;

    /**
     * The constructor is private here, so spacers come only from the width and height factories.
     * The game's SpacerElement also has a public constructor that takes both sizes.
     */
    private SpacerElement(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static SpacerElement width(int width) {
        return new SpacerElement(width, 0);
    }

    public static SpacerElement height(int height) {
        return new SpacerElement(0, height);
    }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public void setX(int x) { this.x = x; }
    @Override public void setY(int y) { this.y = y; }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
    }
}
