/*
 * Registers the smartphone and linker items as static fields and lists both in the Tools and
 * Utilities creative tab. Registration runs when the class initializes, which calling register()
 * triggers before it adds the tab listener.
 */
package nl.zendelia.registry;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

import nl.zendelia.ZendeLia;
import nl.zendelia.item.SmartphoneItem;
import nl.zendelia.storage.LinkerItem;

public final class ModItems {
    public static final ResourceKey<Item> SMARTPHONE_KEY =
            ResourceKey.create(Registries.ITEM, ZendeLia.id("smartphone"));

    /**
     * The smartphone holds one per stack and shows uncommon rarity. The linker also stacks to one
     * but keeps the default rarity.
     */
    public static final Item SMARTPHONE = Registry.register(
            BuiltInRegistries.ITEM,
            SMARTPHONE_KEY,
            new SmartphoneItem(new Item.Properties()
                    .setId(SMARTPHONE_KEY)
                    .stacksTo(1)
                    .rarity(Rarity.UNCOMMON)));

    public static final ResourceKey<Item> LINKER_KEY =
            ResourceKey.create(Registries.ITEM, ZendeLia.id("linker"));

    public static final Item LINKER = Registry.register(
            BuiltInRegistries.ITEM,
            LINKER_KEY,
            new LinkerItem(new Item.Properties().setId(LINKER_KEY).stacksTo(1)));

    private ModItems() {}

    public static void register() {
        // Both items are appended to the tab, smartphone first, whenever its contents are built.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
                .register(output -> {
                    output.accept(SMARTPHONE);
                    output.accept(LINKER);
                });
    }
}
