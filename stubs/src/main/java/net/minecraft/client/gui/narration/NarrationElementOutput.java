// Stand-in for Minecraft's NarrationElementOutput: where a widget describes itself to the narrator (unused here).
package net.minecraft.client.gui.narration;

/**
 * This has no methods, unlike the game's interface, which takes narration text.
 */
public interface NarrationElementOutput {
}
