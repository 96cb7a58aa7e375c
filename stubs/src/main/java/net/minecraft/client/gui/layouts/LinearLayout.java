// Stand-in for Minecraft's LinearLayout: places its children in one row or column, with spacing, padding and alignment.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

public class LinearLayout implements LayoutElement {
    private record Child(LayoutElement element, LayoutSettings settings) {}

    private final boolean vertical;
    private final List<Child> children = new ArrayList<>();
    private int x, y, width, height, spacing;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        return addChild(child, settings -> {});
    }

    public <T extends LayoutElement> T addChild(T child, Consumer<LayoutSettings> settings) {
        LayoutSettings s = new LayoutSettings();
        settings.accept(s);
        children.add(new Child(child, s));
        return child;
    }

    /** Lays the children out from this layout's position and takes the size they cover. */
    public void arrangeElements() {
        // Nested layouts first, so their sizes are known.
        for (Child c : children) if (c.element() instanceof LinearLayout l) l.arrangeElements();
        int cross = 0;
        for (Child c : children) cross = Math.max(cross, crossSize(c));
        int along = 0;
        for (int i = 0; i < children.size(); i++) {
            Child c = children.get(i);
            LayoutElement e = c.element();
            LayoutSettings s = c.settings();
            if (i > 0) along += spacing;
            // Children of a column always sit at the layout's left edge, and the column is as wide
            // as its widest child. The game's LinearLayout can also align children horizontally,
            // but these settings offer no way to ask for that.
            if (vertical) {
                e.setPosition(x, y + along + s.paddingTop);
                along += s.paddingTop + e.getHeight() + s.paddingBottom;
            } else {
                int spare = cross - s.paddingTop - e.getHeight() - s.paddingBottom;
                e.setPosition(x + along, y + s.paddingTop + (int) (s.yAlign * spare));
                along += e.getWidth();
            }
        }
        width = vertical ? cross : along;
        height = vertical ? along : cross;
    }

    private int crossSize(Child c) {
        LayoutSettings s = c.settings();
        return vertical ? c.element().getWidth() : s.paddingTop + c.element().getHeight() + s.paddingBottom;
    }

    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }

    // Moving the layout moves what it already placed, so arrange-then-position works.
    @Override
    public void setX(int x) {
        for (Child c : children) c.element().setX(c.element().getX() + x - this.x);
        this.x = x;
    }

    @Override
    public void setY(int y) {
        for (Child c : children) c.element().setY(c.element().getY() + y - this.y);
        this.y = y;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (Child c : children) c.element().visitWidgets(visitor);
    }
}
