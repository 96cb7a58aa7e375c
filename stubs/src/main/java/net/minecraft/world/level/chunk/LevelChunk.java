// Stand-in for Minecraft's LevelChunk: the block states and block entities of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    /** Whether a missing block entity should be created on lookup; the mod always asks for one. */
    public enum EntityCreationType {
        IMMEDIATE
    }

    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Stores the state only; block entities are handled by the level. */
    public void setBlockState(BlockPos pos, BlockState state) {
        if (state.isAir()) states.remove(pos);
        else states.put(pos.immutable(), state);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** With IMMEDIATE, an entity block that has lost its block entity gets a new one. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creation) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null && getBlockState(pos).getBlock() instanceof EntityBlock entityBlock) {
            be = entityBlock.newBlockEntity(pos.immutable(), getBlockState(pos));
            if (be != null) {
                be.setLevel(level);
                setBlockEntity(be);
            }
        }
        return be;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    public void setBlockEntity(BlockEntity be) {
        // Unlike Minecraft's chunk, this neither sets the level nor marks a replaced block entity
        // removed.
        blockEntities.put(be.getBlockPos(), be);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }
}
