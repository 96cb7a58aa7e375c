// Stand-in for Minecraft's PauseScreen: the game menu that Escape opens in a world.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/**
 * This screen has no buttons, unlike the game's pause menu, which builds them in init.
 */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }
}
