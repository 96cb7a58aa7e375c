// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: a subtitle for the player's screen (kept).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
}
