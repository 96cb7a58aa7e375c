// Stand-in for Minecraft's ParticleType: a kind of particle, named by its id (particles are not drawn).
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/**
 * Keeps its own id, unlike Minecraft, where the particle registry gives the name.
 */
public class ParticleType<T extends ParticleOptions> {
    private final Identifier id;

    public ParticleType(Identifier id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
