// Stand-in for Minecraft's ServerLevel: a dimension on the server with its players, game time, clock and block-entity tickers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();
    private long clockTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public List<ServerPlayer> players() { return players; }

    /** Time of day of this level's clock (24000 per day), advanced once per tick. */
    public long getOverworldClockTime() { return clockTime; }

    /**
     * One game tick: advances game time and the clock, runs the block-entity tickers of loaded chunks,
     * then ticks the entities (players check that their open menu is still valid) and forgets removed ones.
     */
    public void tick() {
        gameTime++;
        clockTime++;
        for (LevelChunk chunk : loadedChunks()) {
            for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                if (!be.isRemoved()) tickBlockEntity(be);
            }
        }
        for (Entity entity : allEntities()) {
            if (entity.isRemoved()) forgetEntity(entity);
            else entity.tick();
        }
    }

    @SuppressWarnings("unchecked")
    private void tickBlockEntity(BlockEntity be) {
        // Asks the block for its ticker on every tick; the game fetches it once, when the block
        // entity is added to the chunk.
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (BlockEntityType<BlockEntity>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    LevelChunk chunkNow(int x, int z) {
        return getChunkIfLoaded(x, z);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : allEntities()) {
            if (!e.isRemoved() && e.getUUID().equals(uuid)) return e;
        }
        return null;
    }

    /** A player joins this level (the player list calls this on join and on a change of dimension). */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
        addFreshEntity(player);
    }

    /** A player leaves this level without being marked removed (change of dimension). */
    void takePlayerOut(ServerPlayer player) {
        players.remove(player);
        forgetEntity(player);
    }

    /** A player leaves the game: removed from this level and marked removed. */
    public void removePlayerImmediately(ServerPlayer player) {
        takePlayerOut(player);
        player.discard();
    }

    /** Particles are not shown in the stand-in; no player receives them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }
}
