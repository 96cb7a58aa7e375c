// Stand-in for Minecraft's HolderLookup: access to registries while loading and saving data.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup<T> {
    interface Provider {
        /** The stand-in's ops need no registry context, so the given ops are returned as is. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}
