// Stand-in for Minecraft's Marker: an invisible entity with only a position and rotation (the mod's CCTV camera eye).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
    }
}
