package nl.zendelia.network;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Identifies a conversation: either a direct chat with one player (group == 0) or a group by its
 * id.
 */
public record Conv(UUID player, long group) {

    /** Sentinel player id used for group conversations (never a real player). */
    public static final UUID NONE = new UUID(0L, 0L);

    public static final StreamCodec<RegistryFriendlyByteBuf, Conv> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, Conv::player,
            ByteBufCodecs.VAR_LONG, Conv::group,
            Conv::new
    );

    /**
     * A direct conversation always carries group id 0, so isGroup() is false for it.
     */
    public static Conv direct(UUID player) {
        return new Conv(player, 0L);
    }

    public static Conv group(long id) {
        // Group conversations carry the NONE sentinel as the player, so the group id alone
        // identifies them.
        return new Conv(NONE, id);
    }

    public boolean isGroup() {
        // Only a positive id counts as a group, so 0 (a direct chat) and any negative id both read
        // as non-group.
        return group > 0;
    }
}
