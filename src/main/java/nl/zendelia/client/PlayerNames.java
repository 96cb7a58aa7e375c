package nl.zendelia.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

import nl.zendelia.network.S2C;

/**
 * Player name autocomplete: online players (the tab-list knows them) plus your own saved
 * contacts, prefix matches first.
 */
public final class PlayerNames {

    private PlayerNames() {
    }

    /** A suggestion; {@code online} = currently connected. */
    public record Entry(UUID uuid, String name, boolean online) {
    }

    /**
     * Matching names, prefix matches first, for a maximum of {@code limit}.
     *
     * @param query the input, case-insensitive; empty = everyone
     */
    public static List<Entry> search(String query, int limit) {
        Minecraft mc = Minecraft.getInstance();
        // Null when not in a world; then no online entry is skipped as self.
        UUID self = mc.player == null ? null : mc.player.getUUID();

        // Online players first (with uuid), then contacts (may be offline) without duplicates.
        Map<String, Entry> all = new LinkedHashMap<>();
        if (mc.getConnection() != null) {
            List<PlayerInfo> online = new ArrayList<>(mc.getConnection().getOnlinePlayers());
            // Sorted case-insensitively, so each group comes out alphabetical.
            online.sort((a, b) -> a.getProfile().name().compareToIgnoreCase(b.getProfile().name()));
            for (PlayerInfo info : online) {
                // The local player is never suggested.
                if (info.getProfile().id().equals(self)) {
                    continue;
                }
                String name = info.getProfile().name();
                // Keys are lowercased, so names differing only in case collapse to one entry.
                all.put(name.toLowerCase(Locale.ROOT),
                        new Entry(info.getProfile().id(), name, true));
            }
        }
        if (ClientPhoneState.contacts != null) {
            for (S2C.ContactEntry c : ClientPhoneState.contacts) {
                // putIfAbsent keeps the online entry when a contact is also online.
                all.putIfAbsent(c.name().toLowerCase(Locale.ROOT),
                        new Entry(c.uuid(), c.name(), c.online()));
            }
        }

        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Entry> prefix = new ArrayList<>();
        List<Entry> contains = new ArrayList<>();
        for (Map.Entry<String, Entry> e : all.entrySet()) {
            // An empty query matches everyone as a prefix match.
            if (q.isEmpty() || e.getKey().startsWith(q)) {
                prefix.add(e.getValue());
            } else if (e.getKey().contains(q)) {
                contains.add(e.getValue());
            }
        }
        prefix.addAll(contains);
        // The sublist is a view of prefix; a limit below 0 throws.
        return prefix.size() > limit ? prefix.subList(0, limit) : prefix;
    }
}
