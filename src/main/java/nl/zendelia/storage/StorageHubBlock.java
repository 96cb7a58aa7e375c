/*
 * Places a storage hub that faces the player and whose block entity does the work. On the server,
 * setPlacedBy records the placing player's UUID and name, takes any anvil name from the item, and
 * registers the hub with StorageService. A server-only ticker then runs
 * StorageHubBlockEntity.serverTick. Using the block hands the player and hub to
 * StorageService.openAtBlock.
 */
package nl.zendelia.storage;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import nl.zendelia.registry.ModBlockEntities;

/** The storage hub: drives the linked containers through its {@link StorageHubBlockEntity}. */
public class StorageHubBlock extends BaseEntityBlock {
    public static final MapCodec<StorageHubBlock> CODEC = simpleCodec(StorageHubBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public StorageHubBlock(Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces back at the player, so someone looking north places a hub facing south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Only the server sets up the hub; on the client, or at a position without a
        // StorageHubBlockEntity, it returns before anything is recorded.
        if (!(level instanceof ServerLevel sl) || !(level.getBlockEntity(pos) instanceof StorageHubBlockEntity hub)) {
            return;
        }
        // The owner is only set when the placer is a player; other placers leave it as the block
        // entity had it, but the hub is still registered.
        if (placer instanceof Player p) hub.setOwner(p.getUUID(), p.getGameProfile().name());
        // A hub item renamed in an anvil names the hub.
        if (stack.has(DataComponents.CUSTOM_NAME)) hub.setName(stack.getHoverName().getString());
        // Registration runs last, once owner and name are already on the hub.
        StorageService.hubPlaced(sl, hub);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StorageHubBlockEntity(pos, state);
    }

    /**
     * createTickerHelper gives a ticker only when the requested type is STORAGE_HUB and null
     * otherwise, and the client always gets null.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The display refresh only runs on the server; clients get the result in update packets.
        return level.isClientSide() ? null
                : createTickerHelper(type, ModBlockEntities.STORAGE_HUB, StorageHubBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // A click with the linker never reaches this: StorageService's use-block listener takes it.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof StorageHubBlockEntity hub) {
            StorageService.openAtBlock(sp, hub);
        }
        // SUCCESS is returned on both sides, also when the position holds no hub.
        return InteractionResult.SUCCESS;
    }
}
