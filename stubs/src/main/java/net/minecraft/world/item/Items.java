// Stand-in for Minecraft's Items: the vanilla items the mod and host name, registered when this class loads.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    private Items() {}

    /** The empty item; the item registry returns it for unknown ids. */
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    /** A plain item here: the stand-in never places it as a block. */
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties().useBlockDescriptionPrefix());
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().stacksTo(1));

    private static Item register(String path, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }
}
