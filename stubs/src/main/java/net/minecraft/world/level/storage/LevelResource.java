// Stand-in for Minecraft's LevelResource: a named location inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource();

    /**
     * Holds no folder name, unlike Minecraft's LevelResource, which keeps one per location.
     */
    private LevelResource() {}
}
