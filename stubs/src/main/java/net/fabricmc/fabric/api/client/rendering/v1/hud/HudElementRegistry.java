// Stand-in for Fabric's HudElementRegistry: the mod's HUD layers in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds a layer drawn after (over) every layer added before it. */
    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
        ELEMENTS.put(id, element);
    }

    /** Stand-in hook: the layers in drawing order, for the client's frame. */
    public static List<HudElement> elements() {
        return new ArrayList<>(ELEMENTS.values());
    }
}
