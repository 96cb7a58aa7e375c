// Stand-in for Minecraft's ValueInput: where a block entity reads its saved fields back.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
    /** The value stored under {@code key}; empty if missing or not decodable. */
    <T> Optional<T> read(String key, Codec<T> codec);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    String getStringOr(String key, String fallback);
}
