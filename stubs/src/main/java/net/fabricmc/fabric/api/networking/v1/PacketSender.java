// Stand-in for Fabric's PacketSender: sends payloads to the other side of one connection.
package net.fabricmc.fabric.api.networking.v1;

/** The mod's JOIN listeners take one but never send through it, so it has no methods here. */
public interface PacketSender {
}
