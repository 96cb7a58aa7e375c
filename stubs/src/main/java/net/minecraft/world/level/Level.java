// Stand-in for Minecraft's Level: block states, block entities (kept in chunks) and entities of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected long gameTime;
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Set<BlockPos> blockUpdates = new LinkedHashSet<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }

    public int getMinY() { return MIN_Y; }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y
                && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    // --- chunks ---

    /** The chunk if it is loaded, else null; never loads one. */
    protected LevelChunk getChunkIfLoaded(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    /** The chunk, loaded (as an empty chunk) if it was not. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(this));
    }

    /** Loaded chunks, in the order they were loaded. */
    protected List<LevelChunk> loadedChunks() {
        return new ArrayList<>(chunks.values());
    }

    // --- blocks ---

    /** Blocks of chunks never loaded are air, as in an empty world. */
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Sets a block. A block entity of the old block is removed (after its preRemoveSideEffects) when the
     * block changes; an entity block gets a new block entity from newBlockEntity. Returns false if
     * nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored here; in Minecraft it decides neighbour updates and whether clients are
        // sent the change.
        if (!isInWorldBounds(pos)) return false;
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        BlockEntity oldEntity = chunk.getBlockEntity(pos);
        boolean sameBlock = old.getBlock() == state.getBlock();
        if (oldEntity != null && !sameBlock) {
            // Removal side effects (drops, registry clean-up) belong to the server only.
            if (!clientSide) oldEntity.preRemoveSideEffects(pos, old);
            oldEntity.setRemoved();
            chunk.removeBlockEntity(pos);
            oldEntity = null;
        }
        chunk.setBlockState(pos, state);
        if (oldEntity != null) {
            oldEntity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
            if (created != null) {
                created.setLevel(this);
                chunk.setBlockEntity(created);
            }
        }
        blockUpdates.add(pos.immutable());
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air here; Minecraft puts back the block of the fluid there, so a waterlogged
        // block leaves water, and sets an extra flag for isMoving.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Asks for the block (and its block entity's update packet) to be sent to clients. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockUpdates.add(pos.immutable());
    }

    /** Stand-in hook for the host: positions changed or marked for a client update since the last call. */
    public List<BlockPos> takeBlockUpdates() {
        List<BlockPos> out = new ArrayList<>(blockUpdates);
        blockUpdates.clear();
        return out;
    }

    /** Sounds are not played in the stand-in. */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // --- entities ---

    public boolean addFreshEntity(Entity entity) {
        // An entity with the same id replaces the old one and true is always returned; Minecraft's
        // server level refuses an entity whose UUID is taken and returns false.
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Live entities (other than {@code except}) whose position lies in the box and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.isRemoved() && box.contains(e.position()) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** All entities still in the level. */
    protected List<Entity> allEntities() {
        return new ArrayList<>(entities.values());
    }

    /** Forgets the entity (removed, or moved to another level). */
    protected void forgetEntity(Entity entity) {
        entities.remove(entity.getId());
    }
}
