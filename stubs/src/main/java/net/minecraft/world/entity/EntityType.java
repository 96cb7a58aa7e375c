// Stand-in for Minecraft's EntityType: a kind of entity that can create new instances of itself.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Builds an entity of this type in a level; players cannot be built this way and return null. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    /** A new entity, not yet added to the level (the caller does that with addFreshEntity). */
    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }
}
