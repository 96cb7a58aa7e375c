// Stand-in for Minecraft's LayoutElement: a box a layout can measure and place (widgets, spacers, nested layouts).
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    void setX(int x);

    void setY(int y);

    default void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    /** Visits every widget in this element (itself, if it is one). */
    void visitWidgets(Consumer<AbstractWidget> visitor);
}
