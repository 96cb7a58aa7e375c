// Stand-in for Minecraft's ParticleOptions: a particle to show, with its parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
