/*
 * Rate-limits actions per player with a concurrent map of last-use times keyed "uuid|action";
 * forget drops one player's keys by prefix and clear drops all.
 */
package nl.zendelia.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Cooldowns {
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private Cooldowns() {
    }

    public static boolean tryUse(UUID player, String action, long millis) {
        long now = System.currentTimeMillis();
        String key = player + "|" + action;
        Long last = LAST.get(key);
        // A refused call leaves the stored time alone: with 150 ms, calls at 0, 100 and 160 pass,
        // fail and pass.
        if (last != null && now - last < millis) return false;
        LAST.put(key, now);
        return true;
    }

    static void forget(UUID player) {
        String prefix = player + "|";
        LAST.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** Wipes every cooldown at once. */
    static void clear() {
        LAST.clear();
    }
}
