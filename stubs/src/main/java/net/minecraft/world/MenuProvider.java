// Stand-in for Minecraft's MenuProvider: something that names and creates a menu for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();

    /** May return null when no menu should open. */
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);
}
