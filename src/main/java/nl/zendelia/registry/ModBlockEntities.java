/*
 * Registers the mod's three block entity types in the game registry as static fields, each tying a
 * constructor to the one block it serves. This happens during class initialization. Reading the
 * ModBlocks fields here initializes ModBlocks first, so each block already exists when its type is
 * built.
 */
package nl.zendelia.registry;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

import nl.zendelia.ZendeLia;
import nl.zendelia.block.AtmBlockEntity;
import nl.zendelia.cctv.CctvCameraBlockEntity;
import nl.zendelia.storage.StorageHubBlockEntity;

public final class ModBlockEntities {
    /**
     * Each type is built from a constructor reference and the set of blocks allowed to hold it,
     * which here is only the ATM block.
     */
    public static final BlockEntityType<AtmBlockEntity> ATM = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ZendeLia.id("atm"),
            new BlockEntityType<>(AtmBlockEntity::new, Set.of(ModBlocks.ATM)));

    public static final BlockEntityType<StorageHubBlockEntity> STORAGE_HUB =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ZendeLia.id("storage_hub"),
                    new BlockEntityType<>(
                            StorageHubBlockEntity::new,
                            Set.of(ModBlocks.STORAGE_HUB)));

    public static final BlockEntityType<CctvCameraBlockEntity> CCTV_CAMERA =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ZendeLia.id("cctv_camera"),
                    new BlockEntityType<>(
                            CctvCameraBlockEntity::new,
                            Set.of(ModBlocks.CCTV_CAMERA)));

    private ModBlockEntities() {}

    public static void register() {
        // Class-load registers the block entity types.
    }
}
