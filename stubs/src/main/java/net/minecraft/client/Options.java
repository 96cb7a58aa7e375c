// Stand-in for Minecraft's Options: the player's settings the mod reads (inventory key, sound volumes).
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

import net.minecraft.sounds.SoundSource;

public class Options {
    /** E, the game's default for the inventory. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, KeyMapping.Category.INVENTORY);
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new HashMap<>();

    /** Every sound source starts at full volume, as in a fresh game. */
    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.computeIfAbsent(source, s -> new OptionInstance<>(1.0));
    }
}
