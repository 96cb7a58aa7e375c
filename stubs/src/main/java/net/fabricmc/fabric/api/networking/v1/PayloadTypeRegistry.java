// Stand-in for Fabric's PayloadTypeRegistry: the codec (and size cap) of each payload type, per direction and phase.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    // The game's caps for an ordinary custom payload: 32 KiB towards the server, 1 MiB towards the client.
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY =
            new PayloadTypeRegistry<>(32767);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY =
            new PayloadTypeRegistry<>(1048576);
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>(1048576);

    private record Entry(StreamCodec<?, ?> codec, int maxBytes) {
    }

    private final int defaultMaxBytes;
    private final Map<Identifier, Entry> entries = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(int defaultMaxBytes) {
        this.defaultMaxBytes = defaultMaxBytes;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultMaxBytes);
    }

    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
                                                              StreamCodec<? super B, T> codec, int maxBytes) {
        if (entries.putIfAbsent(type.id(), new Entry(codec, maxBytes)) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
        }
    }

    public boolean has(CustomPacketPayload.Type<?> type) {
        return entries.containsKey(type.id());
    }

    /**
     * What the other side receives: the payload encoded with its registered codec (refused past the size
     * cap, as the game's connection refuses it) and decoded again.
     */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T copy(T payload, RegistryAccess registryAccess) {
        Entry entry = entries.get(payload.type().id());
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        }
        var codec = (StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            codec.encode(buf, payload);
            if (buf.readableBytes() > entry.maxBytes()) {
                throw new IllegalArgumentException("Payload " + payload.type().id() + " is " + buf.readableBytes()
                        + " bytes, over its cap of " + entry.maxBytes());
            }
            T copy = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left "
                        + buf.readableBytes() + " bytes unread");
            }
            return copy;
        } finally {
            buf.release();
        }
    }
}
