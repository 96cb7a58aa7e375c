// Stand-in for Minecraft's ValueOutput: where a block entity writes its saved fields.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putString(String key, String value);
}
