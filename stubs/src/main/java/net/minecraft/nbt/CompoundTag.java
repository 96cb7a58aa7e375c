// Stand-in for Minecraft's CompoundTag: a keyed data map, backed here by a gson JsonObject.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

public final class CompoundTag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, input.json.deepCopy()));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            JsonElement json = ops.convertTo(JsonOps.INSTANCE, input);
            if (!json.isJsonObject()) return DataResult.error(() -> "Not a compound tag: " + json);
            return DataResult.success(new CompoundTag(normalize(json).getAsJsonObject()));
        }
    };

    /**
     * Values are held as JSON, so there are no tag types: putInt and putLong of the same number
     * give equal tags, which Minecraft's typed tags do not.
     */
    private final JsonObject json;

    public CompoundTag() {
        this(new JsonObject());
    }

    private CompoundTag(JsonObject json) {
        this.json = json;
    }

    /** A tag over a copy of {@code json}. */
    public static CompoundTag fromJson(JsonObject json) {
        return new CompoundTag(normalize(json).getAsJsonObject());
    }

    /**
     * A copy in which parsed numbers become Long or Double, so a tag read back from JSON text
     * equals (and hashes like) the tag that was written.
     */
    private static JsonElement normalize(JsonElement e) {
        if (e instanceof JsonObject o) {
            JsonObject out = new JsonObject();
            o.entrySet().forEach(en -> out.add(en.getKey(), normalize(en.getValue())));
            return out;
        }
        if (e instanceof JsonArray a) {
            JsonArray out = new JsonArray();
            a.forEach(x -> out.add(normalize(x)));
            return out;
        }
        if (e instanceof JsonPrimitive p && p.isNumber()) {
            String n = p.getAsString();
            if (n.contains(".") || n.contains("e") || n.contains("E")) return new JsonPrimitive(Double.parseDouble(n));
            try {
                return new JsonPrimitive(Long.parseLong(n));
            } catch (NumberFormatException tooBig) {
                return new JsonPrimitive(Double.parseDouble(n));
            }
        }
        return e.deepCopy();
    }

    public CompoundTag copy() {
        return new CompoundTag(json.deepCopy());
    }

    public boolean isEmpty() {
        return json.isEmpty();
    }

    public void remove(String key) {
        json.remove(key);
    }

    public void putString(String key, String value) {
        json.addProperty(key, value);
    }

    public void putLong(String key, long value) {
        json.addProperty(key, value);
    }

    public void putInt(String key, int value) {
        json.addProperty(key, value);
    }

    public void putFloat(String key, float value) {
        json.addProperty(key, value);
    }

    /** Stores any JSON value (how ValueOutput.store keeps codec output). */
    public void put(String key, JsonElement value) {
        json.add(key, value);
    }

    public Optional<JsonElement> get(String key) {
        return Optional.ofNullable(json.get(key));
    }

    public Optional<String> getString(String key) {
        return json.get(key) instanceof JsonPrimitive p && p.isString() ? Optional.of(p.getAsString()) : Optional.empty();
    }

    public Optional<Long> getLong(String key) {
        return number(key).map(Number::longValue);
    }

    public Optional<Integer> getInt(String key) {
        return number(key).map(Number::intValue);
    }

    public Optional<Float> getFloat(String key) {
        return number(key).map(Number::floatValue);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    private Optional<Number> number(String key) {
        return json.get(key) instanceof JsonPrimitive p && p.isNumber() ? Optional.of(p.getAsNumber()) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && json.equals(t.json);
    }

    @Override
    public int hashCode() {
        return json.hashCode();
    }

    @Override
    public String toString() {
        // Gives JSON text, not the SNBT that Minecraft's CompoundTag prints.
        return json.toString();
    }
}
