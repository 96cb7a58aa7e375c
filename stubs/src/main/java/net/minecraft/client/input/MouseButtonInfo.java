// Stand-in for Minecraft's MouseButtonInfo: which mouse button (the modifier keys it also carries are read by nothing here).
package net.minecraft.client.input;

public record MouseButtonInfo(int button) {
}
