// Stand-in for Minecraft's ExtraCodecs: here only the id mapper that item-model properties register into.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** Maps ids to values; filled while the game (or a mod) registers its entries. */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> byId = new HashMap<>();

        public void put(I id, V value) {
            byId.put(id, value);
        }

        public V getValue(I id) {
            return byId.get(id);
        }
    }
}
