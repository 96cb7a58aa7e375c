// Stand-in for Minecraft's WalkAnimationState: how fast a living entity's legs swing and how far they have swung.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    /** Eases the speed towards {@code targetSpeed} by {@code factor}, then advances the swing by speed times {@code positionScale}. */
    public void update(float targetSpeed, float factor, float positionScale) {
        speed += (targetSpeed - speed) * factor;
        position += speed * positionScale;
    }

    public float speed() {
        return speed;
    }

    public float position() {
        return position;
    }
}
