// Stand-in for Minecraft's ClientLevel: the client's copy of a dimension — the blocks, block entities and entities the server sent.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    /** Y of the highest non-air block per column (x, z packed), kept up to date as blocks are set. */
    private final Long2IntOpenHashMap surface = new Long2IntOpenHashMap();
    private long clockTime;

    /** {@code registryAccess} is the server's, which the client receives while it is configured. */
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true);
        this.registryAccess = registryAccess;
        // Of the game's built-in dimensions only the Nether has a roof of bedrock.
        this.dimensionType = new DimensionType(dimension.equals(NETHER));
        surface.defaultReturnValue(Integer.MIN_VALUE);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** A chunk the server sent (the host loads one with {@code getChunk}, or by setting a block in it). */
    boolean hasChunkLoaded(int chunkX, int chunkZ) {
        return getChunkIfLoaded(chunkX, chunkZ) != null;
    }

    /** Time of day of the overworld clock, as the server last said and advanced locally since. */
    public long getOverworldClockTime() {
        return clockTime;
    }

    /** The server's time: sent on join and from time to time afterwards. */
    public void setTimeFromServer(long gameTime, long clockTime) {
        this.gameTime = gameTime;
        this.clockTime = clockTime;
    }

    /** One client tick: time moves on, client-side block entity tickers run, entities tick. */
    public void tick() {
        gameTime++;
        clockTime++;
        for (LevelChunk chunk : loadedChunks()) {
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (!be.isRemoved()) {
                    tickBlockEntity(be);
                }
            }
        }
        for (Entity entity : allEntities()) {
            if (entity.isRemoved()) {
                forgetEntity(entity);
            } else {
                entity.tick();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void tickBlockEntity(BlockEntity be) {
        BlockState state = be.getBlockState();
        if (state.getBlock() instanceof EntityBlock block) {
            BlockEntityTicker<BlockEntity> ticker =
                    block.getTicker(this, state, (BlockEntityType<BlockEntity>) be.getType());
            if (ticker != null) {
                ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity instanceof AbstractClientPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    /** An entity the server started tracking for this client (the host passes its server id along). */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!super.setBlock(pos, state, flags)) {
            return false;
        }
        long column = ChunkPos.pack(pos.getX(), pos.getZ());
        int top = surface.get(column);
        if (!state.isAir()) {
            if (pos.getY() > top) {
                surface.put(column, pos.getY());
            }
        } else if (pos.getY() == top) {
            // The top block went away: the next non-air block below becomes the surface.
            surface.remove(column);
            for (int y = top - 1; y >= getMinY(); y--) {
                if (!getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                    surface.put(column, y);
                    break;
                }
            }
        }
        return true;
    }

    /** The first free Y above the column's highest block (WORLD_SURFACE); the bottom of the world for an empty column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here; the game keeps separate heightmaps, so
        // MOTION_BLOCKING can differ from WORLD_SURFACE there.
        int top = surface.get(ChunkPos.pack(x, z));
        return top == Integer.MIN_VALUE ? getMinY() : top + 1;
    }

    /** Particles are not drawn in the stand-in. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** Sounds are not played in the stand-in. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }
}
