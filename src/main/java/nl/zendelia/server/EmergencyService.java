/*
 * Alerts other online players to a caller's position, gated by a per-player cooldown. After the
 * cooldown check, the caller's block coordinates and dimension are captured once. Each recipient
 * gets an alert packet and a red chat line with those coordinates. Recipients are counted, the
 * count is logged, and it is sent back to the caller.
 */
package nl.zendelia.server;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;
import nl.zendelia.network.S2C;

/**
 * 112 — the in-game emergency line. When triggered, every other online player
 * (or only admins, depending on config) gets an alert packet plus a chat line
 * with the caller's coordinates.
 */
public final class EmergencyService {

    private EmergencyService() {}

    public static void trigger(ServerPlayer caller) {
        SmartphoneConfig cfg = PhoneServer.config();

        // Server-side cooldown.
        if (!Cooldowns.tryUse(caller.getUUID(), "emergency", cfg.emergencyCooldownSeconds * 1000L)) {
            // Cooldowns.tryUse takes milliseconds, so the seconds are multiplied by 1000L in long
            // arithmetic; a refused call shows only this overlay.
            caller.sendOverlayMessage(Component.translatable("smartphone.emergency.cooldown",
                    cfg.emergencyCooldownSeconds).withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Any other value, including null, means every player is targeted.
        boolean adminsOnly = "admins".equalsIgnoreCase(cfg.emergencyTarget);
        // Read once so the packet, the chat line and the log all show the same position.
        String dim = caller.level().dimension().identifier().toString();
        int x = caller.getBlockX();
        int y = caller.getBlockY();
        int z = caller.getBlockZ();
        var alert = new S2C.EmergencyAlert(caller.getUUID(), caller.getName().getString(), x, y, z, dim);

        int reached = 0;
        // The whole server list is walked, so players in other dimensions are alerted too.
        for (ServerPlayer player : caller.level().getServer().getPlayerList().getPlayers()) {
            if (player == caller) continue;
            if (adminsOnly && !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) continue;
            ServerPlayNetworking.send(player, alert);
            player.sendSystemMessage(Component.translatable("smartphone.emergency.chat",
                    caller.getName(), x, y, z, dim)
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            reached++;
        }

        ZendeLia.LOGGER.warn("112 alert from {} at {} {} {} in {} ({} players notified)",
                caller.getName().getString(), x, y, z, dim, reached);

        // Sent even when no one was reached; the count is then 0.
        ServerPlayNetworking.send(caller, new S2C.Notify("emergency",
                Component.translatable("smartphone.emergency.sent_title"),
                Component.translatable(adminsOnly ? "smartphone.emergency.sent_admins"
                        : "smartphone.emergency.sent_all", reached)));
    }
}
