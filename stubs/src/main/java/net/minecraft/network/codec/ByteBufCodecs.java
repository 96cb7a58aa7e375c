// Stand-in for Minecraft's ByteBufCodecs: the basic network codecs (varints, strings, lists, registry ids).
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);

    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);

    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    /** Seven bits per byte, low bits first; the high bit says another byte follows. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, value) -> {
        int v = value;
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
    }, buf -> {
        int result = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
    });

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, value) -> {
        long v = value;
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }, buf -> {
        long result = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = buf.readByte();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
    });

    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** A UTF-8 string of at most {@code maxLength} chars, prefixed with its byte length. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        // Size faults here, in byteArray and in list throw IllegalStateException, where Minecraft
        // throws netty's EncoderException on writing and DecoderException on reading, so code
        // catching those types will not see these.
        return StreamCodec.of((buf, value) -> {
            if (value.length() > maxLength) {
                throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int bytes = VAR_INT.decode(buf);
            // A UTF-8 char of a Java string takes at most three bytes.
            if (bytes < 0 || bytes > maxLength * 3) {
                throw new IllegalStateException("String of " + bytes + " bytes is longer than allowed (" + maxLength * 3 + ")");
            }
            if (bytes > buf.readableBytes()) throw new IllegalStateException("String of " + bytes + " bytes runs past the buffer");
            String value = buf.readCharSequence(bytes, StandardCharsets.UTF_8).toString();
            if (value.length() > maxLength) {
                throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
            }
            return value;
        });
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, value) -> {
            if (value.length > maxSize) throw new IllegalStateException("ByteArray with size " + value.length + " is bigger than allowed " + maxSize);
            VAR_INT.encode(buf, value.length);
            buf.writeBytes(value);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0 || size > maxSize) throw new IllegalStateException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
            if (size > buf.readableBytes()) throw new IllegalStateException("ByteArray of " + size + " bytes runs past the buffer");
            byte[] out = new byte[size];
            buf.readBytes(out);
            return out;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A count-prefixed list of at most {@code maxSize} elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new IllegalStateException(list.size() + " elements exceeded max size of: " + maxSize);
            VAR_INT.encode(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0 || size > maxSize) throw new IllegalStateException(size + " elements exceeded max size of: " + maxSize);
            // Each element takes at least one byte, so a larger count is a corrupt buffer.
            List<V> out = new ArrayList<>(Math.min(size, buf.readableBytes()));
            for (int i = 0; i < size; i++) out.add(element.decode(buf));
            return out;
        });
    }

    /** A registry entry sent as its int id in the registry that the buffer's RegistryAccess holds. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return StreamCodec.of((buf, value) -> {
            int id = buf.registryAccess().lookupOrThrow(registryKey).getId(value);
            if (id < 0) throw new IllegalStateException("Can't find id for '" + value + "' in registry " + registryKey);
            VAR_INT.encode(buf, id);
        }, buf -> {
            int id = VAR_INT.decode(buf);
            T value = buf.registryAccess().lookupOrThrow(registryKey).byId(id);
            if (value == null) throw new IllegalStateException("Unknown id " + id + " in registry " + registryKey);
            return value;
        });
    }
}
