// Stand-in for Minecraft's Registry: maps ids to registered values and back, with stable int ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    /** Id whose value stands in for unknown ids (Items.AIR for the item registry), or null. */
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byIdentifier = new HashMap<>();
    private final Map<T, Integer> intIds = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byInt = new ArrayList<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.add(key, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(ResourceKey.create(registry.key, id), value);
    }

    /**
     * Entries can be added at any time here; the game refuses them once registries are frozen.
     */
    private synchronized Holder.Reference<T> add(ResourceKey<T> entryKey, T value) {
        Identifier id = entryKey.identifier();
        if (byIdentifier.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + key.identifier());
        if (intIds.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id);
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        byIdentifier.put(id, ref);
        intIds.put(value, byInt.size());
        byInt.add(ref);
        return ref;
    }

    /** The value for {@code id}; for a registry with a default, the default value if unknown. */
    public T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byIdentifier.get(id);
        if (ref == null && defaultId != null) ref = byIdentifier.get(defaultId);
        return ref == null ? null : ref.value();
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) {
        // Null even with a default; a defaulted registry in the game gives the default id.
        Integer id = intIds.get(value);
        return id == null ? null : byInt.get(id).key().identifier();
    }

    /** The int id of a registered value, or -1. */
    public int getId(T value) {
        Integer id = intIds.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) {
        if (id >= 0 && id < byInt.size()) return byInt.get(id).value();
        return defaultId == null ? null : getValue(defaultId);
    }

    /** The registry's own holder for a registered value, else a direct holder. */
    public Holder<T> wrapAsHolder(T value) {
        Integer id = intIds.get(value);
        return id == null ? Holder.direct(value) : byInt.get(id);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
