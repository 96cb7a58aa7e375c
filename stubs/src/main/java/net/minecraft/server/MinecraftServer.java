// Stand-in for Minecraft's MinecraftServer: world folder, in-memory levels, player list, task queue and the tick.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    // Filled from any thread (the mod's database thread hands results back here), drained each tick.
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** The world folder; ROOT is the only level resource the stand-in has. */
    public Path getWorldPath(LevelResource resource) {
        return worldDir;
    }

    public RegistryAccess registryAccess() {
        // Always empty here; the game's server returns its full set of registries.
        return RegistryAccess.EMPTY;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public String[] getPlayerNames() {
        return playerList.getPlayers().stream().map(p -> p.getGameProfile().name()).toArray(String[]::new);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Average over the last 100 ticks, as the game reports it. */
    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long t : tickTimes) {
            sum += t;
        }
        return sum / Math.max(1, Math.min(tickCount, tickTimes.length));
    }

    /** One server tick in the game's order: start event, queued tasks (incoming payloads too), levels, end event. */
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        runQueuedTasks();
        levels.values().forEach(ServerLevel::tick);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }
}
