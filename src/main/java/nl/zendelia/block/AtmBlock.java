/*
 * Places and keeps a two-block-tall ATM whose lower half owns the block entity. Placement is
 * refused when the space above cannot be replaced. Otherwise the lower half is placed, and
 * setPlacedBy adds the upper half with the same FACING. Breaking either half removes its partner.
 * Using either half resolves the lower position, so the block entity is looked up there and its
 * menu is opened on the server.
 */
package nl.zendelia.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The ATM, two blocks tall. Only the lower half holds the {@link AtmBlockEntity}; using either
 * half opens its menu.
 */
public class AtmBlock extends BaseEntityBlock {
    public static final MapCodec<AtmBlock> CODEC = simpleCodec(AtmBlock::new);
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public AtmBlock(Properties props) {
        super(props);
        // The default state is the lower half, so getStateForPlacement yields the lower block and
        // setPlacedBy only has to add the upper one.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The upper half needs room, or the item is not placed at all.
        BlockPos above = ctx.getClickedPos().above();
        if (!ctx.getLevel().getBlockState(above).canBeReplaced()) return null;
        // The screen faces the player who places it.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Flag 3 updates neighbours and also sends the change to clients. The upper copy keeps the
        // lower half's FACING, so both halves face the same way.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking one half takes the other with it, so no half-ATM is left standing.
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        // Checking that the partner is still this block keeps an unrelated block that took its
        // place from being removed.
        if (level.getBlockState(other).is(this)) level.removeBlock(other, false);
        return state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the lower half gets an AtmBlockEntity and the upper half has none, which is why
        // useWithoutItem always goes to the lower position.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new AtmBlockEntity(pos, state) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Clicking the upper half at y 65 resolves to the lower half at y 64, where the block
        // entity lives.
        BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
        if (!level.isClientSide() && level.getBlockEntity(lower) instanceof AtmBlockEntity atm) {
            player.openMenu(atm);
        }
        // SUCCESS is returned on both sides, so the client treats the click as handled while only
        // the server opens the menu.
        return InteractionResult.SUCCESS;
    }
}
