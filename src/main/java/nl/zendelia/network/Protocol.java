package nl.zendelia.network;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import nl.zendelia.ZendeLia;

/**
 * Handshake: both client and server must use the exact same mod version, checked at join. A mismatch
 * disconnects the client with a clear message. The check runs in the configuration phase, before gameplay.
 */
public final class Protocol {

    /** Manual protocol counter. */
    public static final int VERSION = 10;

    private Protocol() {
    }

    /** The running mod version string. */
    public static String modVersion() {
        // Returns "?" when no mod container with id "smartphone" is loaded, so the disconnect
        // message still builds.
        return FabricLoader.getInstance().getModContainer("smartphone")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /** Config-phase version-check packet: server → client "you need this exact build". */
    public record Check() implements CustomPacketPayload {
        public static final Check INSTANCE = new Check();
        /**
         * VERSION is part of the channel id, so a client built with a different VERSION has no
         * receiver for this id. canSend then fails and that client is disconnected.
         */
        public static final Type<Check> ID = new Type<>(ZendeLia.id("protocol_" + VERSION));
        /**
         * The packet carries no data; only whether the client can receive this id matters.
         */
        public static final StreamCodec<FriendlyByteBuf, Check> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /** Registers the configuration payload type and the pre-play version check. */
    public static void register() {
        // This must be registered before any client configures, or canSend could never succeed for
        // this id.
        PayloadTypeRegistry.clientboundConfiguration().register(Check.ID, Check.CODEC);
        // Run the version check in the earliest configuration phase; clients that cannot receive
        // this version's check packet are disconnected.
        Identifier early = ZendeLia.id("version_check");
        // This orders the custom phase before the default phase, so the check runs before other
        // BEFORE_CONFIGURE listeners that use the default phase.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE
                .addPhaseOrdering(early, Event.DEFAULT_PHASE);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE
                .register(early, (handler, server) -> {
            // canSend only reflects the channels the client declared, so a client without the mod
            // fails this check just like a mismatched one.
            if (!ServerConfigurationNetworking.canSend(handler, Check.ID)) {
                // The message names the server's own version, which modVersion() reads, so players
                // see which build to install.
                handler.disconnect(Component.literal("Smartphone mod\n\n").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("NL: Deze server gebruikt Smartphone " + modVersion()
                                + ". Installeer precies deze versie van de mod.\n\n")
                                .withStyle(ChatFormatting.WHITE))
                        .append(Component.literal("EN: This server runs Smartphone " + modVersion()
                                + ". Please install exactly this version of the mod.")
                                .withStyle(ChatFormatting.GRAY)));
            }
        });
    }

}
