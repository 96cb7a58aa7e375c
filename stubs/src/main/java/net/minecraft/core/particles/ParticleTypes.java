// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds the mod shows.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * These kinds are only named, not registered, unlike Minecraft's, which go into the particle
     * type registry.
     */
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final SimpleParticleType HAPPY_VILLAGER = simple("happy_villager");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final ParticleType<ColorParticleOption> FLASH = new ParticleType<>(Identifier.withDefaultNamespace("flash"));

    private static SimpleParticleType simple(String path) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(path));
    }
}
