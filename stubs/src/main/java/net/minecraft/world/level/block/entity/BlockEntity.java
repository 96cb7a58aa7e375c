// Stand-in for Minecraft's BlockEntity: extra data at a block position, saved through ValueOutput and synced by update packets.
package net.minecraft.world.level.block.entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger("BlockEntity");

    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    private boolean remove;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }

    /** The level updates the state when the block changes to another state of the same block. */
    public void setBlockState(BlockState state) { this.blockState = state; }

    /** Marks the chunk as needing a save in the game; the stand-in keeps levels in memory only. */
    public void setChanged() {
    }

    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }

    protected void saveAdditional(ValueOutput output) {
    }

    protected void loadAdditional(ValueInput input) {
    }

    /** Reads saved or synced data into this block entity (the client does this with update tags). */
    public final void loadWithComponents(ValueInput input) {
        // Minecraft also reads data components here; this stub only calls loadAdditional.
        loadAdditional(input);
    }

    /** This block entity's own data as a tag, without id or position. */
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(reporter, registries);
            saveAdditional(output);
            return output.buildResult();
        }
    }

    /** The packet that brings clients this block entity's data; null means it is not synced. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    /** Runs on the server just before the block entity is removed with its block. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    /** Names this block entity in problem reports. */
    public ProblemReporter.PathElement problemPath() {
        return () -> "block entity at " + worldPosition;
    }
}
