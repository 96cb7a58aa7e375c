// Stand-in for Minecraft's Abilities: what a player may do (fly, build instantly), set by the game mode.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
}
