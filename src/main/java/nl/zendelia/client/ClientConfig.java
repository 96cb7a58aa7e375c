package nl.zendelia.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ui.UiKit;

/** Per-player, on-disk (config/smartphone-client.json), never synced. */
public final class ClientConfig {
    public static final String[] WALLPAPERS = {"aurora", "sunset", "ocean", "forest", "graphite"};

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String wallpaper = "aurora";
    public boolean ringtone = true;
    public boolean vibrate = true;
    public boolean popups = true; // new message alerts
    public boolean previews = true; // message text shown in popups and threads
    public boolean use24h = true;
    /** Whether the camera flash is on. */
    public boolean cameraFlash = true;
    /** The ringtone's name, "classic" by default. */
    public String ringtoneName = "classic";
    /** 0 dark, 1 light, 2 follows the world time (light by day). */
    public int theme = 0;
    /** The classic font instead of the default one. */
    public boolean classicFont = false;
    /** Do not disturb: mutes alerts. */
    public boolean doNotDisturb = false;

    private static ClientConfig instance = new ClientConfig();

    public static ClientConfig get() {
        return instance;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("smartphone-client.json");
    }

    public static void load() {
        try {
            if (Files.exists(file())) {
                try (Reader r = Files.newBufferedReader(file())) {
                    // Gson leaves fields that are missing from the file at their field defaults;
                    // an empty file yields null and the defaults stay.
                    ClientConfig loaded = GSON.fromJson(r, ClientConfig.class);
                    if (loaded != null) instance = loaded;
                }
            }
        } catch (Exception e) {
            ZendeLia.LOGGER.warn("Could not read smartphone-client.json, using defaults", e);
        }
        // Guard against a hand-edited config naming a wallpaper that does not exist.
        boolean known = false;
        for (String w : WALLPAPERS) known |= w.equals(instance.wallpaper);
        if (!known) instance.wallpaper = WALLPAPERS[0];
        if (instance.ringtoneName == null) instance.ringtoneName = "classic";
        // Out-of-range theme values are clamped, so 5 becomes 2 and -1 becomes 0.
        instance.theme = Math.max(0, Math.min(2, instance.theme));
    }

    /** Whether the light theme should be drawn right now. */
    public static boolean lightNow() {
        return switch (instance.theme) {
            case 1 -> true;
            case 2 -> {
                ClientLevel level = Minecraft.getInstance().level;
                // Without a world the time counts as 6000, which is day, so the follow-world theme
                // is then light.
                long t = level == null ? 6000 : Math.floorMod(level.getOverworldClockTime(), 24000);
                // Light from the start of the day until 12500 and again after 23400, dark in
                // between.
                yield t < 12500 || t > 23400;
            }
            default -> false;
        };
    }

    /** Applies the theme that fits right now. */
    public static boolean updateTheme() {
        return UiKit.applyTheme(lightNow());
    }

    public static void save() {
        // Writes straight into the config directory and does not create it if it is missing.
        try (Writer w = Files.newBufferedWriter(file())) {
            GSON.toJson(instance, w);
        } catch (Exception e) {
            ZendeLia.LOGGER.warn("Could not save smartphone-client.json", e);
        }
    }
}
