// Stand-in for DataFixerUpper's JsonOps: DynamicOps over gson's JsonElement, the one format the stand-in needs.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createNumeric(Number value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A JSON boolean is refused here; DataFixerUpper's JsonOps reads it as 1 or 0.
        if (input instanceof JsonPrimitive p && p.isNumber()) return DataResult.success(p.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // A JSON number is refused here; DataFixerUpper's JsonOps also reads numbers as strings.
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(Stream<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(StreamSupport.stream(a.spliterator(), false));
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public JsonElement emptyMap() {
        return new JsonObject();
    }

    @Override
    public JsonElement set(JsonElement map, String key, JsonElement value) {
        // Copies so an input tree handed in by a caller is never changed behind its back.
        JsonObject out = new JsonObject();
        // A map that is neither a JSON object nor JSON null is dropped here, leaving an object
        // with only this key; DataFixerUpper's set returns such input unchanged.
        if (map instanceof JsonObject o) o.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        out.add(key, value);
        return out;
    }

    @Override
    public DataResult<JsonElement> get(JsonElement map, String key) {
        if (map instanceof JsonObject o && o.has(key)) return DataResult.success(o.get(key));
        return DataResult.error(() -> "No key " + key + " in " + map);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (outOps == this) return (U) input;
        if (input == null || input.isJsonNull()) return outOps.empty();
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
            if (p.isNumber()) return outOps.createNumeric(p.getAsNumber());
            return outOps.createString(p.getAsString());
        }
        if (input instanceof JsonArray a) {
            return outOps.createList(StreamSupport.stream(a.spliterator(), false).map(e -> convertTo(outOps, e)));
        }
        U map = outOps.emptyMap();
        for (Map.Entry<String, JsonElement> e : input.getAsJsonObject().entrySet()) {
            map = outOps.set(map, e.getKey(), convertTo(outOps, e.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
