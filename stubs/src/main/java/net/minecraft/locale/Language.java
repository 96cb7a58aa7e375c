// Stand-in for Minecraft's Language: the texts translation keys resolve to, from each mod's en_us.json as Fabric loads them on a server.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

public final class Language {
    private static final Language INSTANCE = new Language();

    /**
     * Starts empty, unlike Minecraft's, which loads vanilla en_us.json first.
     */
    private final Map<String, String> texts = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    public String getOrDefault(String key, String fallback) {
        return texts.getOrDefault(key, fallback);
    }

    /** Stand-in API: adds the mod's {@code assets/<id>/lang/en_us.json}, if it has one. */
    public void loadMod(String id) {
        try (InputStream in = Language.class.getResourceAsStream("/assets/" + id + "/lang/en_us.json")) {
            if (in == null) return;
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(e -> texts.put(e.getKey(), e.getValue().getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
