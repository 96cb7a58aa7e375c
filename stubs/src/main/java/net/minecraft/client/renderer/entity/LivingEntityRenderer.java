// Stand-in for Minecraft's LivingEntityRenderer: the target of the mod's pose mixin; the stand-in renders no entities.
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer {
}
