// Stand-in for Minecraft's DoubleHighBlockItem: places a two-block-tall block, clearing the space above first.
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class DoubleHighBlockItem extends BlockItem {
    public DoubleHighBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** The upper half is set by the block itself (setPlacedBy); here the space for it is emptied. */
    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        // Always air here; the game puts water back where water was.
        context.getLevel().setBlock(context.getClickedPos().above(), Blocks.AIR.defaultBlockState(), 27);
        return super.placeBlock(context, state);
    }
}
