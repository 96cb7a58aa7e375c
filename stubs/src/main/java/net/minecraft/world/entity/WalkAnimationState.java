// Stand-in for Minecraft's WalkAnimationState: how fast a living entity's legs swing; nothing draws legs here.
package net.minecraft.world.entity;

public class WalkAnimationState {
    /** Eases the leg swing towards a target speed; the stand-in keeps nothing, since no legs are drawn. */
    public void update(float targetSpeed, float factor, float positionScale) {
    }
}
