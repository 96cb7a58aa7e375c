// Stand-in for Minecraft's Abilities: what a player may do; here only whether they are flying.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
