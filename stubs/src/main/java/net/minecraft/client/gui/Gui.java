// Stand-in for Minecraft's Gui: holds the current screen and the HUD switch, and passes ticks and frames to the screen.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Removes the current screen (calling its {@code removed()}), then lays out the new one at the window's GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        // Detached first, so a removed() that itself closes the screen does not remove it twice.
        screen = null;
        if (old != null) old.removed();
        screen = next;
        if (next != null) {
            Window window = minecraft.getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Client tick: the open screen ticks. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** One frame of the open screen: its background, then its widgets and overlays. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (screen == null) return;
        screen.extractBackground(graphics, mouseX, mouseY, partialTick);
        screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
