/*
 * Registers the ATM, storage hub and CCTV camera blocks, each with one item, as static fields, and
 * lists those items in the Functional Blocks creative tab. Fields initialize in textual order, so
 * each resource key exists before its block and each block exists before its item. Moving an item
 * above its block would pass null. Calling register() initializes the class and then adds the tab
 * listener.
 */
package nl.zendelia.registry;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import nl.zendelia.ZendeLia;
import nl.zendelia.block.AtmBlock;
import nl.zendelia.cctv.CctvCameraBlock;
import nl.zendelia.storage.StorageHubBlock;

public final class ModBlocks {
    public static final ResourceKey<Block> ATM_KEY =
            ResourceKey.create(Registries.BLOCK, ZendeLia.id("atm"));
    public static final ResourceKey<Item> ATM_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, ZendeLia.id("atm"));

    /**
     * A resistance of 1200 together with BLOCK stops explosions and pistons from shifting or
     * destroying the ATM.
     */
    public static final Block ATM = Registry.register(
            BuiltInRegistries.BLOCK,
            ATM_KEY,
            new AtmBlock(BlockBehaviour.Properties.of()
                    .setId(ATM_KEY)
                    .mapColor(MapColor.METAL)
                    .strength(5.0f, 1200.0f)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 6)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)
                    .sound(SoundType.METAL)));

    /**
     * DoubleHighBlockItem is the vanilla item for two-block-tall blocks, so the ATM is placed as a
     * tall block, while the other two blocks use a plain BlockItem. useBlockDescriptionPrefix
     * makes the item reuse the block's translation key.
     */
    public static final Item ATM_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            ATM_ITEM_KEY,
            new DoubleHighBlockItem(
                    ATM,
                    new Item.Properties().setId(ATM_ITEM_KEY).useBlockDescriptionPrefix()));

    /**
     * The same key goes to setId and to the registry call, so the stored id matches the place the
     * block is registered. Every block and item here follows this pattern.
     */
    public static final ResourceKey<Block> STORAGE_HUB_KEY =
            ResourceKey.create(Registries.BLOCK, ZendeLia.id("storage_hub"));
    public static final ResourceKey<Item> STORAGE_HUB_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, ZendeLia.id("storage_hub"));

    /**
     * The storage hub sets no push reaction and has resistance 6.0, far below the ATM's 1200. It
     * emits light level 7.
     */
    public static final Block STORAGE_HUB = Registry.register(
            BuiltInRegistries.BLOCK,
            STORAGE_HUB_KEY,
            new StorageHubBlock(BlockBehaviour.Properties.of()
                    .setId(STORAGE_HUB_KEY)
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(3.5f, 6.0f)
                    .requiresCorrectToolForDrops()
                    .lightLevel(state -> 7)
                    .noOcclusion()
                    .sound(SoundType.COPPER)));

    public static final Item STORAGE_HUB_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            STORAGE_HUB_ITEM_KEY,
            new BlockItem(
                    STORAGE_HUB,
                    new Item.Properties().setId(STORAGE_HUB_ITEM_KEY).useBlockDescriptionPrefix()));

    public static final ResourceKey<Block> CCTV_KEY =
            ResourceKey.create(Registries.BLOCK, ZendeLia.id("cctv_camera"));
    public static final ResourceKey<Item> CCTV_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, ZendeLia.id("cctv_camera"));

    /**
     * The camera omits requiresCorrectToolForDrops, so its drops do not depend on the tool used.
     * It also sets no light level.
     */
    public static final Block CCTV_CAMERA = Registry.register(
            BuiltInRegistries.BLOCK,
            CCTV_KEY,
            new CctvCameraBlock(BlockBehaviour.Properties.of()
                    .setId(CCTV_KEY)
                    .mapColor(MapColor.METAL)
                    .strength(1.5f, 6.0f)
                    .noOcclusion()
                    .sound(SoundType.METAL)));

    public static final Item CCTV_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            CCTV_ITEM_KEY,
            new BlockItem(
                    CCTV_CAMERA,
                    new Item.Properties().setId(CCTV_ITEM_KEY).useBlockDescriptionPrefix()));

    private ModBlocks() {}

    public static void register() {
        // Whenever the tab's contents are built, the three items are appended to it in this order.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(output -> {
                    output.accept(ATM_ITEM);
                    output.accept(STORAGE_HUB_ITEM);
                    output.accept(CCTV_ITEM);
                });
    }
}
