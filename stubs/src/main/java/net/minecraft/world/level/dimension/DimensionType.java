// Stand-in for Minecraft's DimensionType: the fixed traits of a kind of dimension (here only whether it has a roof).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling) {
}
