// Stand-in for Fabric's PlayerLookup: the players who see a given player.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /** The stand-in has no view distance: every other player in the same level tracks the player. */
    public static Collection<ServerPlayer> tracking(ServerPlayer player) {
        return player.level().players().stream().filter(p -> p != player).toList();
    }
}
