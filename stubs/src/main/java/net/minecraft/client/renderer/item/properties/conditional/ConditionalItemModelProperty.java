// Stand-in for Minecraft's ConditionalItemModelProperty: a yes/no test an item model uses to pick its variant.
package net.minecraft.client.renderer.item.properties.conditional;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface ConditionalItemModelProperty {

    boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed,
                ItemDisplayContext displayContext);

    /** The codec item model files read this property with. */
    MapCodec<? extends ConditionalItemModelProperty> type();
}
