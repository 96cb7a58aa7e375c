// Stand-in for Minecraft's Display entities: the text display the mod uses as a hologram.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    private BillboardConstraints billboard = BillboardConstraints.FIXED;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setBillboardConstraints(BillboardConstraints billboard) {
        this.billboard = billboard;
    }

    /** How the display turns towards the viewer. */
    public enum BillboardConstraints {
        FIXED,
        VERTICAL,
        HORIZONTAL,
        CENTER
    }

    /** A floating text label. */
    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int lineWidth = 200;
        private int backgroundColor;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public Component getText() { return text; }
        public void setText(Component text) { this.text = text; }
        public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }
        public void setBackgroundColor(int color) { this.backgroundColor = color; }
    }
}
