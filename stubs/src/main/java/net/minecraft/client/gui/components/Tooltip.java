// Stand-in for Minecraft's Tooltip: the text a widget shows while hovered (never shown in the stand-in).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        // The message is dropped here; Minecraft's Tooltip keeps it and shows it on hover.
        return new Tooltip();
    }
}
