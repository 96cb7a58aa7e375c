// Stand-in for Minecraft's Packet: a vanilla packet for a listener type; the stand-in only keeps them.
package net.minecraft.network.protocol;

/**
 * Declares nothing; the game's Packet declares type() and handle(listener).
 */
public interface Packet<T> {
}
