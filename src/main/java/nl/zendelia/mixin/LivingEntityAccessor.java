/*
 * Mixin accessor: casting any LivingEntity to this interface reads its swingState field through
 * the smartphone-prefixed method.
 */
package nl.zendelia.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a living entity's swing state. */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

    @Accessor("swingState")
    LivingEntity.SwingState smartphone$swingState();
}
