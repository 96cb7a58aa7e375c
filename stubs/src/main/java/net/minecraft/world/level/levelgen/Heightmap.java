// Stand-in for Minecraft's Heightmap: names which kind of column top a height lookup asks for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {

    private Heightmap() {
    }

    public enum Types {
        /** The first free Y above the highest non-air block. */
        WORLD_SURFACE
    }
}
