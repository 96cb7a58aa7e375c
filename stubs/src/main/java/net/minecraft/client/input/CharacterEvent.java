// Stand-in for Minecraft's CharacterEvent: one typed character (a Unicode code point) with the modifier keys held.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
