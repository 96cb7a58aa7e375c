// Stand-in for Minecraft's RegistryAccess: the registries of a server (here: the built-in registries).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * The one shared registry access. The stand-in has no data-driven registries, so it serves the
     * built-in ones; the name follows the game's constant for a fixed registry access.
     */
    RegistryAccess EMPTY = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return (Registry<E>) registry;
    }
}
