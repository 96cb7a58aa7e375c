// Stand-in for Minecraft's Display entities: the text display the mod uses as a hologram.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** Nothing draws displays in the stand-in, so their settings are not kept. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setBillboardConstraints(BillboardConstraints billboard) {
    }

    /** How the display turns towards the viewer. */
    public enum BillboardConstraints {
        CENTER
    }

    /** A floating text label. */
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public void setText(Component text) {
        }

        public void setLineWidth(int lineWidth) {
        }

        public void setBackgroundColor(int color) {
        }
    }
}
