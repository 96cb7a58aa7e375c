package nl.zendelia.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import nl.zendelia.ZendeLia;

/**
 * Automatic rotating backups of the SQLite database, checked when the service starts and then every
 * {@code backupIntervalHours} (checked every ~10 minutes of ticks). Files are written with
 * {@link PhoneDatabase#vacuumInto}.
 */
public final class BackupService {
    private static final String PREFIX = "smartphone-";
    private static int ticks;

    private BackupService() {}

    /** Resets the tick counter and decides whether a backup is due. */
    public static void start() {
        ticks = 0;
        maybeBackup();
    }

    public static void tick(MinecraftServer server) {
        if (!PhoneServer.isRunning()) return;
        // 12,000 ticks is 10 minutes at 20 TPS; the interval check itself runs on the database
        // thread.
        if (++ticks % 12_000 != 0) return; // every 10 minutes
        maybeBackup();
    }

    private static void maybeBackup() {
        int hours = PhoneServer.config().backupIntervalHours;
        // An interval of zero or less turns automatic backups off; manual backups still work.
        if (hours <= 0) return;
        var db = PhoneServer.db();
        // last_backup is stored as epoch milliseconds; a missing key reads "0", so the first check
        // always backs up.
        db.submit(c -> Long.parseLong(PhoneDatabase.meta(c, "last_backup", "0")))
                .thenAccept(last -> {
                    // hours is widened to long before multiplying, so large intervals cannot
                    // overflow int.
                    if (System.currentTimeMillis() - last >= hours * 3_600_000L) backup();
                });
    }

    /** Writes a fresh backup now (also used by the admin {@code /phone backup} command). */
    public static CompletableFuture<Path> backup() {
        var db = PhoneServer.db();
        Path dir = db.backupDir();
        Path file = dir.resolve(PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".db");
        return db.submit(c -> {
            try {
                Files.createDirectories(dir);
                // Deleted first so that writing a backup twice in the same second does not fail on
                // an existing target.
                Files.deleteIfExists(file);
            } catch (IOException e) {
                throw new SQLException(e);
            }
            PhoneDatabase.vacuumInto(c, file);
            // Recorded only after the vacuum succeeds, so a failed backup is retried on the next
            // check.
            PhoneDatabase.setMeta(c, "last_backup", Long.toString(System.currentTimeMillis()));
            prune(dir, PhoneServer.config().backupsToKeep);
            ZendeLia.LOGGER.info("Smartphone database backed up to {}", file);
            return file;
        }).whenComplete((f, e) -> {
            if (e != null) ZendeLia.LOGGER.error("Smartphone database backup failed", e);
        });
    }

    private static void prune(Path dir, int keep) {
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> backups = files
                    .filter(p -> p.getFileName().toString().startsWith(PREFIX)
                            && p.getFileName().toString().endsWith(".db"))
                    .sorted() // timestamped names sort chronologically
                    .toList();
            for (int i = 0; i < backups.size() - keep; i++) {
                Files.deleteIfExists(backups.get(i));
            }
        } catch (IOException e) {
            ZendeLia.LOGGER.warn("Could not clean up old smartphone backups", e);
        }
    }
}
