// Stand-in for Minecraft's DataComponents: the item data components the mod reads and writes.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA =
            register("custom_data", CustomData.CODEC, CustomData.STREAM_CODEC);
    public static final DataComponentType<Component> CUSTOM_NAME =
            register("custom_name", ComponentSerialization.CODEC, ComponentSerialization.TRUSTED_STREAM_CODEC);
    public static final DataComponentType<DyedItemColor> DYED_COLOR =
            register("dyed_color", DyedItemColor.CODEC, DyedItemColor.STREAM_CODEC);

    private static <T> DataComponentType<T> register(String path, Codec<T> codec,
                                                     StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(path),
                new DataComponentType<>(codec, streamCodec));
    }
}
