package nl.zendelia.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

import nl.zendelia.network.S2C;

/**
 * Tracks each player's phone-use state and forwards it to everyone tracking
 * that player.
 */
public final class PhoneUseService {
    // 0 means not in use; states range from 0 to 2
    private static final Map<UUID, Integer> STATE = new ConcurrentHashMap<>();

    private static final double FLASH_RANGE = 48;

    private PhoneUseService() {}

    /**
     * Registers the tracking and disconnect listeners; these are needed for viewers and state to
     * stay consistent.
     */
    public static void init() {
        // Whoever starts watching a player afterwards must learn the state.
        EntityTrackingEvents.START_TRACKING.register((tracked, viewer) -> {
            if (tracked instanceof ServerPlayer p) {
                int state = STATE.getOrDefault(p.getUUID(), 0);
                // State 0 is never stored, so a new viewer receives nothing and keeps its default.
                if (state > 0) ServerPlayNetworking.send(viewer, new S2C.PhoneUse(p.getId(), state));
            }
        });

        // Disconnect drops the entry so a returning player starts at 0 and nothing lingers in the
        // map.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> STATE.remove(handler.getPlayer().getUUID()));
    }

    public static void set(ServerPlayer player, int state) {
        // Clamps any input to 0..2; for example 5 becomes 2 and -1 becomes 0.
        state = Math.max(0, Math.min(2, state));
        // Stored before the cooldown check, so a rate-limited change is still sent to viewers who
        // start tracking later.
        Integer old = STATE.put(player.getUUID(), state);
        // Same state as before sends nothing and uses no cooldown.
        if (old != null && old == state) return;
        if (state == 0) STATE.remove(player.getUUID());

        // Rate-limit broadcasts, but always let a reset to 0 through.
        if (!Cooldowns.tryUse(player.getUUID(), "phone_use", 100) && state != 0) return;

        S2C.PhoneUse packet = new S2C.PhoneUse(player.getId(), state);
        for (ServerPlayer viewer : PlayerLookup.tracking(player)) {
            ServerPlayNetworking.send(viewer, packet);
        }
    }

    public static void flash(ServerPlayer player) {
        // At most one flash per 700 ms per player.
        if (!Cooldowns.tryUse(player.getUUID(), "flash", 700)) return;
        S2C.Flash packet = new S2C.Flash(player.getId());
        // Only trackers within flash range see it.
        for (ServerPlayer viewer : PlayerLookup.tracking(player)) {
            // Squared distances avoid a square root; 48 blocks compares against 2304.
            if (viewer.distanceToSqr(player) <= FLASH_RANGE * FLASH_RANGE) {
                ServerPlayNetworking.send(viewer, packet);
            }
        }
    }
}
