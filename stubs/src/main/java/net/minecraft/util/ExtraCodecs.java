// Stand-in for Minecraft's ExtraCodecs: here only the id mapper that item-model properties register into.
package net.minecraft.util;

public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** Maps ids to values in the game; the stand-in draws no item models, so nothing looks them up. */
    public static class LateBoundIdMapper<I, V> {
        public void put(I id, V value) {
        }
    }
}
