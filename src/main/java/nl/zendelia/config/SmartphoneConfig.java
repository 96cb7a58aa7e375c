package nl.zendelia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import nl.zendelia.ZendeLia;

/**
 * Server-side, JSON-backed configuration.
 */
public final class SmartphoneConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Item id -> dollar value. Keys must be namespaced item ids.
     */
    public Map<String, Long> currency = new LinkedHashMap<>(Map.of(
            "minecraft:diamond", 1L,
            "minecraft:diamond_block", 9L
    ));

    /**
     * Balance a new account starts with.
     */
    public long startingBalance = 0L;

    /**
     * Maximum amount a single in-game transfer may move.
     */
    public long maxTransfer = 1_000_000L;

    /**
     * Maximum number of characters allowed in one chat message.
     */
    public int maxMessageLength = 256;

    /**
     * Minimum time between two sent messages from the same player, in milliseconds.
     */
    public long messageCooldownMs = 750L;

    /**
     * Minimum time between two outgoing transfers from the same player, in milliseconds.
     */
    public long transferCooldownMs = 1_000L;

    /**
     * Raised to at least 16 on load.
     */
    public int gpsRadius = 256;

    public int gpsIntervalTicks = 10;

    /**
     * Whether players' GPS positions are visible by default.
     */
    public boolean gpsVisibleByDefault = true;

    /**
     * Fee on a transfer, as a percentage.
     */
    public double transferFeePercent = 0.0D;

    /**
     * The smallest fee a transfer pays when a transfer fee percentage is set. In dollars.
     */
    public long transferFeeMinimum = 0L;

    /**
     * Interest paid on a balance a day, as a percentage (not above {@link #interestMaxBalance}).
     */
    public double dailyInterestPercent = 0.0D;

    /**
     * The most balance interest is ever paid on.
     */
    public long interestMaxBalance = 1_000L;

    /**
     * The fee on every market sale, as a percentage.
     */
    public double marketFeePercent = 0.0D;

    /**
     * How many items one player may have on the market at a time.
     */
    public int maxListingsPerPlayer = 10;

    /**
     * The most any one listing may cost.
     */
    public long maxListingPrice = 1_000_000L;

    /**
     * The most members a group chat may have.
     */
    public int maxGroupMembers = 20;

    /**
     * How many GPS pins one player may keep.
     */
    public int maxWaypoints = 30;

    /**
     * How many photos one player may keep.
     */
    public int maxPhotosPerPlayer = 40;

    /**
     * How many videos one player may keep.
     */
    public int maxVideosPerPlayer = 10;

    /**
     * Who an Emergency call alerts: "all" or "admins".
     */
    public String emergencyTarget = "all";

    /**
     * Seconds a player must wait between two Emergency calls.
     */
    public int emergencyCooldownSeconds = 60;

    /**
     * Hours between automatic database backups.
     */
    public int backupIntervalHours = 24;

    /**
     * How many backups to keep.
     */
    public int backupsToKeep = 7;

    /**
     * A transfer at or above this many dollars counts as suspicious.
     */
    public long suspiciousAmount = 1_000L;

    /**
     * How many outgoing transfers per hour from one player are treated as suspicious.
     */
    public int suspiciousTransfersPerHour = 20;

    /**
     * The most chests one hub may drive.
     */
    public int storageMaxLinks = 4_096;

    /**
     * The longest distance linked storage will reach, in blocks.
     */
    public int storageMaxRange = 256;

    /**
     * The largest region an area storage may scan, per side.
     */
    public int storageMaxAreaSize = 128;

    /**
     * Whether storage can be accessed remotely.
     */
    public boolean storageRemoteAccess = true;

    /**
     * Fee for using storage remotely, in dollars.
     */
    public long storageRemoteFee = 0L;

    /**
     * Whether a storage hub is private by default.
     */
    public boolean storageHubPrivate = false;

    /** The widest race course a player may draw, in blocks. */
    public int parkourRaceRadius = 32;
    public boolean parkourMarkerParticles = true;

    public boolean cctvKeepLoaded = true;
    /**
     * Either always or motion after loading.
     */
    public String cctvDefaultMode = "motion";
    public int cctvMotionRadius = 32;
    /** How far a camera streams, in chunks. */
    public int cctvViewDistance = 4;
    public int cctvRecordRadius = 24;

    /**
     * NaN and infinities become 0; other values are kept within 0 to 100.
     */
    private static double clampPct(double v) {
        return Double.isFinite(v) ? Math.max(0, Math.min(v, 100)) : 0;
    }

    /** The fee on a transfer of {@code amount}. */
    public long transferFee(long amount) {
        if (transferFeePercent <= 0) {
            return 0;
        }
        // The minimum applies only when a percentage is set; 2.5% of 1,000 gives 25, raised to the
        // minimum if that is higher. The product is a double, so very large amounts lose
        // precision.
        return Math.max(transferFeeMinimum, (long) Math.floor(amount * transferFeePercent / 100));
    }

    /** The fee on a sale of {@code price}. */
    public long marketFee(long price) {
        // Rounds down with no minimum; 3% of 50 gives 1.
        return marketFeePercent <= 0 ? 0 : (long) Math.floor(price * marketFeePercent / 100);
    }

    /**
     * Replaced as a whole by load, never edited in place, so callers holding an old reference keep
     * the old values.
     */
    private static SmartphoneConfig instance = new SmartphoneConfig();

    public static SmartphoneConfig get() {
        return instance;
    }

    /**
     * Load the config from disk, falling back to defaults when the file is
     * missing or unreadable. The effective values are written back out so
     * server operators can discover and edit every option.
     */
    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("smartphone.json");
        try {
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    // A file holding only JSON null yields null; the current instance is then
                    // kept.
                    SmartphoneConfig loaded = GSON.fromJson(reader, SmartphoneConfig.class);
                    if (loaded != null) {
                        instance = loaded;
                    }
                }
            }

            // Runs before the write so the file on disk always shows the clamped values that are
            // actually used.
            instance.sanitize();

            // Rewrites the file even when it did not exist, creating it with defaults.
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException | RuntimeException e) {
            // Any read, parse or write failure discards partially loaded values and falls back to
            // fresh defaults.
            ZendeLia.LOGGER.error("Could not read config/smartphone.json, using defaults", e);
            instance = new SmartphoneConfig();
        }
    }

    private void sanitize() {
        // Entries with no value or a value of zero or below are dropped first, so a map left
        // empty by them gets the defaults below.
        if (currency != null) currency.values().removeIf(value -> value == null || value <= 0);
        if (currency == null || currency.isEmpty()) {
            // An empty or missing map would leave no currency, so the default items are restored.
            currency = new SmartphoneConfig().currency;
        }

        maxMessageLength = Math.max(1, Math.min(maxMessageLength, 1024));
        // Keeps GPS updates at least 2 ticks apart.
        gpsIntervalTicks = Math.max(2, gpsIntervalTicks);
        gpsRadius = Math.max(16, gpsRadius);
        maxTransfer = Math.max(1, maxTransfer);
        startingBalance = Math.max(0, startingBalance);
        transferFeePercent = clampPct(transferFeePercent);
        marketFeePercent = clampPct(marketFeePercent);
        dailyInterestPercent = clampPct(dailyInterestPercent);
        transferFeeMinimum = Math.max(0, transferFeeMinimum);
        interestMaxBalance = Math.max(0, interestMaxBalance);
        maxListingsPerPlayer = Math.max(1, maxListingsPerPlayer);
        maxListingPrice = Math.max(1, maxListingPrice);
        maxGroupMembers = Math.max(2, Math.min(maxGroupMembers, 100));
        maxWaypoints = Math.max(1, Math.min(maxWaypoints, 200));
        maxPhotosPerPlayer = Math.max(1, Math.min(maxPhotosPerPlayer, 500));
        maxVideosPerPlayer = Math.max(0, Math.min(maxVideosPerPlayer, 100));
        emergencyCooldownSeconds = Math.max(5, emergencyCooldownSeconds);
        // Zero is allowed here, unlike most other limits.
        backupIntervalHours = Math.max(0, backupIntervalHours);
        backupsToKeep = Math.max(1, Math.min(backupsToKeep, 365));
        // Any value other than admins, in any case, becomes all; admins keeps the case it was
        // written in.
        if (!"admins".equalsIgnoreCase(emergencyTarget)) {
            emergencyTarget = "all";
        }
        suspiciousAmount = Math.max(1, suspiciousAmount);
        suspiciousTransfersPerHour = Math.max(1, suspiciousTransfersPerHour);
        storageMaxLinks = Math.max(1, Math.min(storageMaxLinks, 32_768));
        storageMaxRange = Math.max(8, Math.min(storageMaxRange, 1024));
        storageMaxAreaSize = Math.max(4, Math.min(storageMaxAreaSize, 512));
        storageRemoteFee = Math.max(0, storageRemoteFee);
        parkourRaceRadius = Math.max(4, Math.min(parkourRaceRadius, 256));
        cctvViewDistance = Math.max(2, Math.min(cctvViewDistance, 8));
        cctvRecordRadius = Math.max(4, Math.min(cctvRecordRadius, 64));
        cctvMotionRadius = Math.max(16, Math.min(cctvMotionRadius, 64));
        // Only always is kept as written; anything else falls back to motion.
        if (!"always".equalsIgnoreCase(cctvDefaultMode)) {
            cctvDefaultMode = "motion";
        }
    }
}
