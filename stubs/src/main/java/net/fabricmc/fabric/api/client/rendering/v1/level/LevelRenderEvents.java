// Stand-in for Fabric's LevelRenderEvents: fired while a frame draws the level.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    /** After the level's main pass, before the HUD and screens are drawn over it. */
    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class,
            listeners -> context -> {
                for (EndMain listener : listeners) {
                    listener.endMain(context);
                }
            });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
