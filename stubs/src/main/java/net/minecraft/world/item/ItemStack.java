// Stand-in for Minecraft's ItemStack: an item, a count and data components, with real codecs.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    /** {"id": "ns:path", "count": n, "components": {"ns:type": value, ...}}; an empty stack cannot be encoded. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack cannot be encoded");
            T map = ops.set(ops.emptyMap(), "id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            map = ops.set(map, "count", ops.createNumeric(stack.count));
            if (!stack.components.isEmpty()) {
                T components = ops.emptyMap();
                for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                    DataResult<T> value = encodeComponent(ops, e.getKey(), e.getValue());
                    if (value.isError()) return value;
                    // Only components set on this stack are written here, where the game writes a
                    // patch against the item's default components, with removed ones marked.
                    components = ops.set(components, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(),
                            value.getOrThrow());
                }
                map = ops.set(map, "components", components);
            }
            return DataResult.success(map);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            DataResult<String> idText = ops.get(input, "id").flatMap(ops::getStringValue);
            if (idText.isError()) return DataResult.error(() -> "ItemStack without id: " + input);
            Identifier id = Identifier.tryParse(idText.getOrThrow());
            Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
            if (item == Items.AIR) return DataResult.error(() -> "Unknown or empty item: " + idText.getOrThrow());
            // Any count is taken here, even zero or below (which gives an empty stack), where the
            // game's codec only accepts 1 to 99.
            int count = ops.get(input, "count").flatMap(ops::getNumberValue).result().map(Number::intValue).orElse(1);
            ItemStack stack = new ItemStack(item, count);
            DataResult<T> components = ops.get(input, "components");
            if (components.isError()) return DataResult.success(stack);
            // Keys that name no registered component type are skipped here without an error,
            // unlike the game's codec, which fails on them.
            for (DataComponentType<?> type : componentTypesIn(ops, components.getOrThrow())) {
                T value = ops.get(components.getOrThrow(), BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()).getOrThrow();
                DataResult<?> parsed = type.codec().parse(ops, value);
                if (parsed.isError()) return DataResult.error(() -> "Bad component " + type + ": " + parsed);
                stack.components.put(type, parsed.getOrThrow());
            }
            return DataResult.success(stack);
        }
    };

    /** Count (0 = empty), then item id, then each component as registry id and value. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        private final StreamCodec<RegistryFriendlyByteBuf, Item> itemCodec = ByteBufCodecs.registry(Registries.ITEM);

        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            ItemStack stack = new ItemStack(itemCodec.decode(buf), count);
            int size = buf.readVarInt();
            for (int i = 0; i < size; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
                if (type == null) throw new IllegalStateException("Unknown data component type id");
                stack.components.put(type, type.streamCodec().decode(buf));
            }
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.count);
            itemCodec.encode(buf, stack.item);
            // One list of set components is written here, where the game writes separate counts of
            // added and removed components; this stub has no removals or item defaults.
            buf.writeVarInt(stack.components.size());
            for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                encodeComponent(buf, e.getKey(), e.getValue());
            }
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    @SuppressWarnings("unchecked")
    private static <V> void encodeComponent(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    /** The registered component types that have a key in {@code components}. */
    private static <T> List<DataComponentType<?>> componentTypesIn(DynamicOps<T> ops, T components) {
        List<DataComponentType<?>> out = new ArrayList<>();
        for (int id = 0; BuiltInRegistries.DATA_COMPONENT_TYPE.byId(id) != null; id++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(id);
            if (!ops.get(components, BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()).isError()) out.add(type);
        }
        return out;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        // The stack's own max-stack-size component is ignored here, where the game reads it first.
        return getItem().getDefaultMaxStackSize();
    }

    /** The extra tooltip picture (bundle contents in the game); the stand-in's items have none. */
    public Optional<Object> getTooltipImage() {
        // Always empty here, where the game asks the item.
        return Optional.empty();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) {
        // Only components set on this stack are seen here, where the game falls back to the item's
        // default components, so an unset type can give a value there.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets (or, with null, removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<T> type) {
        return (T) components.remove(type);
    }

    /** The custom name if set, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.components.equals(b.components);
    }

    /** A hash that agrees with isSameItemSameComponents (the count is left out). */
    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null ? 0 : 31 * stack.getItem().hashCode() + (stack.isEmpty() ? 0 : stack.components.hashCode());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.isEmpty() ? "" : " " + components);
    }
}
