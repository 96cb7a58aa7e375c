package nl.zendelia.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/**
 * Tiny server-side per-task CPU time accumulator. Handlers are wrapped through {@link #timed};
 * {@link #add} records durations measured elsewhere.
 */
public final class Perf {
    private Perf() {}

    /**
     * At 20 ticks per second, 600 ticks makes a 30-second window.
     */
    public static final int WINDOW_TICKS = 600; // 30 s

    private static final class Stat {
        long ns, max, calls;
        long lastNs, lastMax, lastCalls;
    }

    /**
     * Not synchronized, so it should be touched only from the server thread. Insertion order fixes
     * the order of report lines.
     */
    private static final Map<String, Stat> STATS = new LinkedHashMap<>();
    private static int ticks, lastTicks;

    public static Consumer<MinecraftServer> timed(
            String name, Consumer<MinecraftServer> handler) {
        return server -> {
            long t0 = System.nanoTime();
            try {
                handler.accept(server);
            } finally {
                // The call is recorded even when the handler throws.
                add(name, System.nanoTime() - t0);
            }
        };
    }

    public static void add(String name, long ns) {
        Stat s = STATS.computeIfAbsent(name, k -> new Stat());
        s.ns += ns;
        s.calls += 1L;
        if (ns > s.max) s.max = ns;
    }

    public static void tick() {
        // Rolls the window every WINDOW_TICKS calls: current totals move to last* and the counters
        // reset.
        if (++ticks < WINDOW_TICKS) return;
        for (Stat s : STATS.values()) {
            s.lastNs = s.ns;
            s.lastMax = s.max;
            s.lastCalls = s.calls;
            s.ns = 0;
            s.max = 0;
            s.calls = 0;
        }
        lastTicks = ticks;
        ticks = 0;
    }

    /** One task's average ms per tick, peak ms per call and call count. */
    public record Line(String name, double avgMsPerTick, double peakMs, long calls) {}

    /** The last completed window, or the running one before the first window completes. */
    public static List<Line> report() {
        boolean done = lastTicks > 0;
        // Dividing total time by ticks gives milliseconds per tick rather than per call; max(1, …)
        // avoids dividing by zero before the first tick.
        int n = Math.max(1, done ? lastTicks : ticks);
        List<Line> out = new ArrayList<>();
        STATS.forEach((k, s) -> out.add(new Line(k,
                (done ? s.lastNs : s.ns) / 1e6 / n,
                (done ? s.lastMax : s.max) / 1e6,
                done ? s.lastCalls : s.calls)));
        return out;
    }

    /** Duration of the reported window in seconds, at least 1. */
    public static int windowSeconds() {
        // Ticks are converted to seconds at 20 per second, with integer division; for example, 600
        // ticks gives 30.
        return Math.max(1, (lastTicks > 0 ? lastTicks : ticks) / 20);
    }
}
