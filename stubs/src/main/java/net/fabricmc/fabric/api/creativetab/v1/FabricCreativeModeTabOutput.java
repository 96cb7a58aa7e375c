// Stand-in for Fabric's FabricCreativeModeTabOutput: the item list of a creative tab that mods add to.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.Item;

public interface FabricCreativeModeTabOutput {
    void accept(Item item);
}
