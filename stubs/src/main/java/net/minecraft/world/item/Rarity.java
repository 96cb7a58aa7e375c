// Stand-in for Minecraft's Rarity: how rare an item is (it colours the name in the game).
package net.minecraft.world.item;

public enum Rarity {
    /**
     * Only UNCOMMON here; Minecraft's enum also has COMMON, RARE and EPIC.
     */
    UNCOMMON
}
