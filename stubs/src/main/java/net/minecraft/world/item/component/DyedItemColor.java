// Stand-in for Minecraft's DyedItemColor: the dye colour of an item (the phone's case colour).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record DyedItemColor(int rgb) {
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(DyedItemColor::new, DyedItemColor::rgb);

    public static final StreamCodec<ByteBuf, DyedItemColor> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(DyedItemColor::new, DyedItemColor::rgb);
}
