// Stand-in for Minecraft's TooltipDisplay: which tooltip parts an item shows (the stand-in shows all).
package net.minecraft.world.item.component;

/**
 * No fields and no DEFAULT here; Minecraft's holds hideTooltip and the set of hidden components.
 */
public final class TooltipDisplay {
    private TooltipDisplay() {}
}
