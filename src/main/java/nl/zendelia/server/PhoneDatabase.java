/*
 * Keeps a game server's player data in one SQLite file: accounts and balances, a money ledger,
 * direct and group messages, and many feature tables. The instance methods queue work onto a
 * single daemon thread, which alone opens, uses and closes the connection, and each call's result
 * comes back through a CompletableFuture. Opening queues connection setup and schema migration
 * first, so later tasks run after it in submission order. The static helpers take a Connection and
 * are meant to run inside those queued tasks; the money helpers (debit, credit, log, move) are
 * composed inside one transaction so that a failure rolls them all back together.
 */
package nl.zendelia.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nl.zendelia.ZendeLia;
import nl.zendelia.config.SmartphoneConfig;

import org.sqlite.JDBC;

/**
 * The smartphone's own SQLite database.
 *
 * <p>A single-threaded {@link ExecutorService} is the only thread that ever touches the
 * connection. All public methods return a {@link CompletableFuture}.
 *
 * <p><b>Money safety</b>: mutations run through {@link #transaction(SqlTask)}, which wraps
 * them in a SQLite transaction. {@link #debit} uses a guarded {@code WHERE balance >= ?}
 * UPDATE and reports failure instead of driving a balance negative. The schema also
 * carries a {@code CHECK (balance >= 0)} constraint as a last-resort invariant.
 *
 * <p><b>Durability</b>: the database runs in WAL mode, and {@link #open} takes a
 * {@code VACUUM INTO} copy before upgrading an existing database to a newer schema.
 */
public final class PhoneDatabase {

    /** Current schema version; {@link #migrate} brings older files up to it. */
    static final int SCHEMA_VERSION = 8;

    /**
     * One thread runs every queued task in submission order, so no two statements ever overlap on
     * the connection. The daemon flag means this thread never keeps the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Smartphone-DB");
        t.setDaemon(true);
        return t;
    });

    /**
     * Written and read only on the executor thread, so no extra memory visibility is needed. Stays
     * null when opening fails, and need() turns that into a SQLException for every later task.
     */
    private Connection conn;
    /**
     * Kept only so backupDir() can find the folder beside the database file.
     */
    private Path file;

    private PhoneDatabase() {}

    /**
     * Returns at once, before the file is open; setup runs as the first queued task, so tasks
     * submitted afterwards wait for it. Failures are logged rather than thrown to the caller, and
     * they show up later as failed futures.
     */
    public static PhoneDatabase open(Path file) {
        PhoneDatabase db = new PhoneDatabase();
        db.file = file;
        db.executor.submit(() -> {
            try {
                // Creates any missing parent folders, since the SQLite driver does not create them
                // before opening the file.
                Files.createDirectories(file.getParent());
                db.conn = new JDBC().connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
                try (Statement s = db.conn.createStatement()) {
                    // WAL journaling with synchronous=NORMAL commits faster than the default
                    // rollback journal. It may lose the very latest commits on power loss, but it
                    // does not corrupt the file.
                    s.execute("PRAGMA journal_mode=WAL");
                    s.execute("PRAGMA synchronous=NORMAL");
                }
                // A bad schema_version value (NumberFormatException) or any failed statement lands
                // in the catch below, which leaves the database unavailable.
                migrate(db.conn, file);
                ZendeLia.LOGGER.info("Smartphone database opened at {}", file);
            } catch (Exception e) {
                ZendeLia.LOGGER.error("Could not open the smartphone database at {}", file, e);
                // Later tasks then fail in need() rather than run on a schema that was not set up.
                try { if (db.conn != null) db.conn.close(); } catch (SQLException ignored) { }
                // Clearing the field makes need() reject all later work, even if a half-finished
                // migration left the connection usable.
                db.conn = null;
            }
        });
        return db;
    }

    /**
     * Identical to open(); no separate test mode exists in this code.
     */
    public static PhoneDatabase forTesting(Path file) {
        return open(file);
    }

    /**
     * The close task is queued behind any pending work, so earlier tasks still run on the open
     * connection. shutdown() then refuses new tasks, and those fail in submit() through its
     * rejection branch.
     */
    public void close() {
        executor.submit(() -> {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                ZendeLia.LOGGER.warn("Error closing smartphone database", e);
            }
        });
        executor.shutdown();
        try {
            // If queued work takes longer than 10 seconds, shutdownNow() interrupts the thread and
            // drops tasks not yet started. Their futures are never completed.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees that it was interrupted.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** Where backups are written: a "backups" folder beside the database file. */
    static Path backupDir(Path dbFile) {
        // For example, /data/phone.db gives /data/backups; toAbsolutePath() ensures a relative
        // bare file name still has a parent.
        return dbFile.toAbsolutePath().getParent().resolve("backups");
    }

    Path backupDir() {
        return backupDir(file);
    }

    /**
     * Writes a consistent snapshot of the live database to {@code target} via SQLite's
     * {@code VACUUM INTO}, producing a complete, standalone database file.
     */
    static void vacuumInto(Connection c, Path target) throws SQLException {
        // The target path is bound as a parameter. SQLite writes the copy and fails if a file
        // already exists at that path.
        try (PreparedStatement ps = c.prepareStatement("VACUUM INTO ?")) {
            ps.setString(1, target.toAbsolutePath().toString());
            ps.execute();
        }
    }

    /** Runs a task on the DB thread. */
    public <T> CompletableFuture<T> submit(SqlTask<T> task) {
        // The future is completed on the DB thread, so dependent stages chained without an
        // executor also run there unless it has already completed.
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            executor.execute(() -> {
                try {
                    // Throwable rather than Exception, so even an Error fails the future instead
                    // of leaving it pending forever.
                    future.complete(task.run(need(conn)));
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        } catch (Exception rejected) {
            // execute() throws RejectedExecutionException after close() has shut the executor
            // down; the caller gets a failed future rather than an exception.
            future.completeExceptionally(rejected);
        }
        return future;
    }

    /** Runs a task inside a transaction (rolls back on any exception). */
    public <T> CompletableFuture<T> transaction(SqlTask<T> body) {
        // The body runs on the DB thread, with commit or rollback handled by inTransaction.
        return submit(c -> inTransaction(c, body));
    }

    static <T> T inTransaction(Connection c, SqlTask<T> body) throws SQLException {
        // The previous auto-commit mode is restored in finally, so the shared connection goes back
        // to the state it was in before the body ran.
        boolean auto = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            T result = body.run(c);
            c.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            c.rollback();
            throw e;
        } finally {
            c.setAutoCommit(auto);
        }
    }

    /**
     * Guards every queued task against a connection that failed to open or was never set up.
     */
    private static Connection need(Connection c) throws SQLException {
        if (c == null) {
            throw new SQLException("Database is not available");
        }
        return c;
    }

    /**
     * Brings the database up to {@link #SCHEMA_VERSION}. Tables and indexes are created if
     * missing, and columns added by later versions are added only when not already present.
     * An existing file on an older schema is first copied via {@code VACUUM INTO}.
     */
    private static void migrate(Connection c, Path file) throws SQLException {
        // meta is created outside the migration transaction because its schema_version row must be
        // readable before anything else is decided.
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        }
        // A file without a version row reads as version 0, which makes every versioned block below
        // run.
        int version = Integer.parseInt(meta(c, "schema_version", "0"));
        // An existing accounts table is what marks a file as already in use. A brand-new file gets
        // no backup, and its existing rows are never converted.
        boolean fresh = !tableExists(c, "accounts");
        if (!fresh && version < SCHEMA_VERSION) {
            // The name records the old version and the current time in milliseconds, for example
            // before-upgrade-v5-1700000000000.db, so repeated upgrades never overwrite an earlier
            // copy.
            Path copy = backupDir(file).resolve("before-upgrade-v" + version + "-" + System.currentTimeMillis() + ".db");
            try {
                Files.createDirectories(copy.getParent());
                vacuumInto(c, copy);
                ZendeLia.LOGGER.info("Smartphone database backed up to {} before upgrading", copy);
            } catch (Exception e) {
                // A failed backup does not block the upgrade itself.
                ZendeLia.LOGGER.warn("Could not back up the smartphone database before upgrading", e);
            }
        }
        // All table creation, column additions, data conversion and the version stamp commit
        // together. If any statement fails, schema_version stays at the old value and the next
        // open retries the whole step.
        inTransaction(c, tx -> {
            try (Statement s = tx.createStatement()) {
                s.execute("""
                        CREATE TABLE IF NOT EXISTS accounts (
                            uuid        TEXT PRIMARY KEY,
                            name        TEXT NOT NULL,
                            name_lower  TEXT NOT NULL,
                            balance     INTEGER NOT NULL DEFAULT 0 CHECK (balance >= 0),
                            gps_visible INTEGER NOT NULL DEFAULT 1,
                            last_seen   INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_accounts_name ON accounts(name_lower)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS transactions (
                            id        INTEGER PRIMARY KEY AUTOINCREMENT,
                            type      TEXT NOT NULL,
                            from_uuid TEXT,
                            to_uuid   TEXT,
                            amount    INTEGER NOT NULL CHECK (amount > 0),
                            ts        INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_tx_from ON transactions(from_uuid, id)");
                s.execute("CREATE INDEX IF NOT EXISTS idx_tx_to ON transactions(to_uuid, id)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS messages (
                            id        INTEGER PRIMARY KEY AUTOINCREMENT,
                            sender    TEXT NOT NULL,
                            recipient TEXT NOT NULL,
                            body      TEXT NOT NULL,
                            ts        INTEGER NOT NULL,
                            is_read   INTEGER NOT NULL DEFAULT 0
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_msg_pair ON messages(sender, recipient, id)");
                s.execute("CREATE INDEX IF NOT EXISTS idx_msg_unread ON messages(recipient, is_read)");

                // Columns added in schema 2.
                if (version < 2) {
                    // gps_mode replaces gps_visible: 2 when visible, 0 when hidden.
                    addColumn(tx, "accounts", "gps_mode", "INTEGER NOT NULL DEFAULT 2");
                    if (!fresh) {
                        // Converts existing rows once, copying the old visible flag into the new
                        // mode. Rows on a fresh file need no conversion, and new rows get the
                        // column default.
                        s.execute("UPDATE accounts SET gps_mode = CASE gps_visible WHEN 1 THEN 2 ELSE 0 END");
                    }
                    addColumn(tx, "transactions", "memo", "TEXT NOT NULL DEFAULT ''");
                    addColumn(tx, "transactions", "fee", "INTEGER NOT NULL DEFAULT 0");
                    addColumn(tx, "messages", "group_id", "INTEGER NOT NULL DEFAULT 0");
                    addColumn(tx, "messages", "photo_id", "INTEGER NOT NULL DEFAULT 0");
                }
                // Group chats: group_id > 0 marks a row as part of a group thread.
                s.execute("CREATE INDEX IF NOT EXISTS idx_msg_group ON messages(group_id, id)");
                s.execute("CREATE INDEX IF NOT EXISTS idx_tx_ts ON transactions(ts)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS chat_groups (
                            id      INTEGER PRIMARY KEY AUTOINCREMENT,
                            name    TEXT NOT NULL,
                            owner   TEXT NOT NULL,
                            created INTEGER NOT NULL
                        )""");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS group_members (
                            group_id  INTEGER NOT NULL,
                            uuid      TEXT NOT NULL,
                            last_read INTEGER NOT NULL DEFAULT 0,
                            PRIMARY KEY (group_id, uuid)
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_members_uuid ON group_members(uuid)");

                s.execute("""
                        CREATE TABLE IF NOT EXISTS pay_requests (
                            id        INTEGER PRIMARY KEY AUTOINCREMENT,
                            requester TEXT NOT NULL,
                            payer     TEXT NOT NULL,
                            amount    INTEGER NOT NULL CHECK (amount > 0),
                            memo      TEXT NOT NULL DEFAULT '',
                            status    TEXT NOT NULL DEFAULT 'OPEN',
                            ts        INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_req_payer ON pay_requests(payer, status)");
                s.execute("CREATE INDEX IF NOT EXISTS idx_req_requester ON pay_requests(requester, status)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS standing_orders (
                            id            INTEGER PRIMARY KEY AUTOINCREMENT,
                            payer         TEXT NOT NULL,
                            payee         TEXT NOT NULL,
                            amount        INTEGER NOT NULL CHECK (amount > 0),
                            interval_days INTEGER NOT NULL CHECK (interval_days > 0),
                            next_day      INTEGER NOT NULL,
                            memo          TEXT NOT NULL DEFAULT '',
                            active        INTEGER NOT NULL DEFAULT 1
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_orders_due ON standing_orders(active, next_day)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS waypoints (
                            id    INTEGER PRIMARY KEY AUTOINCREMENT,
                            owner TEXT NOT NULL,
                            name  TEXT NOT NULL,
                            dim   TEXT NOT NULL,
                            x     INTEGER NOT NULL,
                            y     INTEGER NOT NULL,
                            z     INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_waypoints_owner ON waypoints(owner)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS friends (
                            owner  TEXT NOT NULL,
                            friend TEXT NOT NULL,
                            PRIMARY KEY (owner, friend)
                        )""");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS listings (
                            id        INTEGER PRIMARY KEY AUTOINCREMENT,
                            seller    TEXT NOT NULL,
                            item      TEXT NOT NULL,
                            item_name TEXT NOT NULL,
                            price     INTEGER NOT NULL CHECK (price > 0),
                            status    TEXT NOT NULL DEFAULT 'ACTIVE',
                            buyer     TEXT,
                            ts        INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_listings_status ON listings(status, id)");

                // Camera photos, stored as blobs.
                s.execute("""
                        CREATE TABLE IF NOT EXISTS photos (
                            id    INTEGER PRIMARY KEY AUTOINCREMENT,
                            owner TEXT NOT NULL,
                            data  BLOB NOT NULL,
                            ts    INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_photos_owner ON photos(owner, id)");

                s.execute("""
                        CREATE TABLE IF NOT EXISTS pending_items (
                            id     INTEGER PRIMARY KEY AUTOINCREMENT,
                            owner  TEXT NOT NULL,
                            item   TEXT NOT NULL,
                            reason TEXT NOT NULL
                        )""");

                s.execute("""
                        CREATE TABLE IF NOT EXISTS storage_hubs (
                            dim   TEXT NOT NULL,
                            x     INTEGER NOT NULL,
                            y     INTEGER NOT NULL,
                            z     INTEGER NOT NULL,
                            owner TEXT NOT NULL,
                            name  TEXT NOT NULL,
                            PRIMARY KEY (dim, x, y, z)
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_storage_hubs_owner ON storage_hubs(owner)");

                // Parkour courses as JSON rows.
                s.execute("CREATE TABLE IF NOT EXISTS parkour_courses (name TEXT PRIMARY KEY, data TEXT NOT NULL)");
                s.execute("""
                        CREATE TABLE IF NOT EXISTS cctv_cameras (
                            dim TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL,
                            name TEXT NOT NULL, owner TEXT NOT NULL, PRIMARY KEY (dim, x, y, z)
                        )""");
                s.execute("CREATE TABLE IF NOT EXISTS parkour_rewards (course TEXT NOT NULL, uuid TEXT NOT NULL, ts INTEGER NOT NULL, PRIMARY KEY (course, uuid))");
                // A player's record on a course: best time, its splits, and run/win counts.
                s.execute("""
                        CREATE TABLE IF NOT EXISTS parkour_times (
                            course  TEXT NOT NULL,
                            uuid    TEXT NOT NULL,
                            best_ms INTEGER,
                            splits  TEXT NOT NULL DEFAULT '',
                            runs    INTEGER NOT NULL DEFAULT 0,
                            wins    INTEGER NOT NULL DEFAULT 0,
                            ts      INTEGER NOT NULL,
                            PRIMARY KEY (course, uuid)
                        )""");
                // Recorded videos with a thumbnail blob.
                s.execute("""
                        CREATE TABLE IF NOT EXISTS videos (
                            id     INTEGER PRIMARY KEY AUTOINCREMENT,
                            owner  TEXT NOT NULL,
                            data   BLOB NOT NULL,
                            thumb  BLOB NOT NULL,
                            frames INTEGER NOT NULL,
                            fps    INTEGER NOT NULL,
                            ts     INTEGER NOT NULL
                        )""");
                s.execute("CREATE INDEX IF NOT EXISTS idx_videos_owner ON videos(owner, id)");
                // Message kind and payload columns added in schema 7.
                if (version < 7) {
                    // Added after the messages table exists and before the stamp below. The
                    // empty-string and zero defaults fill the new columns for existing rows.
                    addColumn(tx, "messages", "kind", "INTEGER NOT NULL DEFAULT 0");
                    addColumn(tx, "messages", "data", "TEXT NOT NULL DEFAULT ''");
                }

                // Schema 6: cameras get a mode column; existing cameras start at mode 1
                // when cctvKeepLoaded is set in the config.
                if (version < 6) {
                    // Reads the live config at migration time, so the starting mode of existing
                    // cameras depends on the setting at upgrade time.
                    boolean wasAlways = SmartphoneConfig.get().cctvKeepLoaded;
                    // The cctv_cameras table is created earlier in this same transaction, so the
                    // column can be added even on a file that never had cameras.
                    addColumn(tx, "cctv_cameras", "mode", "INTEGER NOT NULL DEFAULT 0");
                    if (!fresh && wasAlways) {
                        // Applies only to cameras stored before this upgrade; rows added later get
                        // the column default of 0.
                        s.execute("UPDATE cctv_cameras SET mode = 1");
                    }
                }

            }
            // Stamped last, inside the transaction, so a crash midway leaves the old version and
            // the guarded blocks run again. addColumn and IF NOT EXISTS make that repeat harmless.
            setMeta(tx, "schema_version", Integer.toString(SCHEMA_VERSION));
            return null;
        });
        // Logged only for files that really changed version, not for freshly created ones.
        if (version < SCHEMA_VERSION && !fresh) {
            ZendeLia.LOGGER.info("Smartphone database upgraded from schema {} to {}", version, SCHEMA_VERSION);
        }
    }

    /** Whether a table exists yet — the start-of-migration check distinguishing a brand-new file. */
    private static boolean tableExists(Connection c, String table) throws SQLException {
        // sqlite_master lists every schema object, so filtering on type='table' keeps an index or
        // view with the same name from counting.
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** ALTER TABLE .. ADD COLUMN unless the column is already there. */
    private static void addColumn(Connection c, String table, String column, String definition) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT 1 FROM pragma_table_info(?) WHERE name = ?")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        }
        try (Statement s = c.createStatement()) {
            // Identifiers cannot be bound as JDBC parameters, so the names are joined into the
            // text; all callers in this class pass fixed strings.
            s.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Returns the fallback only when the key is absent. The value is always stored as text, so
     * callers parse numbers themselves.
     */
    static String meta(Connection c, String key, String fallback) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT value FROM meta WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : fallback;
            }
        }
    }

    static void setMeta(Connection c, String key, String value) throws SQLException {
        // An upsert: the first call inserts the key, and later calls overwrite its value, so one
        // row per key is kept.
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO meta(key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        }
    }

    /** A unit of database work; throw {@link SQLException} to roll back the enclosing transaction. */
    @FunctionalInterface
    public interface SqlTask<T> {
        /**
         * Receives the shared connection. A SQLException thrown here fails the future and, inside
         * transaction(), rolls back the work done so far.
         */
        T run(Connection c) throws SQLException;
    }

    /** Result of an account upsert: the account's balance and GPS mode. */
    public record Account(long balance, int gpsMode) {}

    /** Parses a UUID string defensively; returns null on null or malformed input. */
    public static UUID uuid(String s) {
        try {
            return s == null ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- Accounts ----

    /** Creates the account on first sight (with the given GPS default) and refreshes its name. */
    public CompletableFuture<Account> upsertAccount(UUID uuid, String name, long startingBalance, boolean gpsDefault) {
        // On conflict only the name, lowercase name and last_seen are refreshed, so the starting
        // balance and GPS defaults apply only on the very first insert. A returning player keeps
        // balance and settings.
        return transaction(tx -> {
            try (PreparedStatement ps = tx.prepareStatement("""
                    INSERT INTO accounts(uuid, name, name_lower, balance, gps_visible, gps_mode, last_seen) VALUES (?,?,?,?,?,?,?)
                    ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, name_lower = excluded.name_lower,
                                                    last_seen = excluded.last_seen""")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, name);
                ps.setString(3, name.toLowerCase(Locale.ROOT));
                ps.setLong(4, startingBalance);
                // Both the old gps_visible flag and the newer gps_mode column are filled so that
                // the two stay consistent for new accounts.
                ps.setInt(5, gpsDefault ? 1 : 0);
                ps.setInt(6, gpsDefault ? GpsService.MODE_EVERYONE : GpsService.MODE_NOBODY);
                ps.setLong(7, System.currentTimeMillis());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = tx.prepareStatement("SELECT balance, gps_mode FROM accounts WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // The row exists here because the statement just above inserted or updated it
                    // in the same transaction.
                    rs.next();
                    return new Account(rs.getLong(1), rs.getInt(2));
                }
            }
        });
    }

    public CompletableFuture<Long> balance(UUID uuid) {
        // Read outside any transaction; a missing account reads as a balance of 0.
        return submit(c -> balanceSync(c, uuid));
    }

    static long balanceSync(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT balance FROM accounts WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Missing account and zero balance are indistinguishable to callers.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    static String nameSync(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT name FROM accounts WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // null means no account row exists for this UUID.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static UUID uuidByName(Connection c, String name) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT uuid FROM accounts WHERE name_lower = ? ORDER BY last_seen DESC LIMIT 1")) {
            ps.setString(1, name.toLowerCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? UUID.fromString(rs.getString(1)) : null;
            }
        }
    }

    // ---- Money primitives (must run inside a transaction) ----

    /**
     * Atomically subtracts {@code amount} if {@code uuid} can cover it. Returns false (and
     * changes nothing) when the balance would go negative — the guarded UPDATE, not a
     * read-then-write, is what makes concurrent spends safe.
     */
    public static boolean debit(Connection tx, UUID uuid, long amount) throws SQLException {
        if (amount <= 0) {
            // Example: amount 0 returns true and touches nothing; amount -5 returns false, so a
            // negative amount can never be used to raise a balance.
            return amount == 0; // zero-amount moves trivially succeed; negative ones fail
        }
        try (PreparedStatement ps = tx.prepareStatement(
                "UPDATE accounts SET balance = balance - ?1 WHERE uuid = ?2 AND balance >= ?1")) {
            ps.setLong(1, amount);
            ps.setString(2, uuid.toString());
            // Zero rows also results when the account does not exist, so an unknown payer reports
            // as unable to cover the amount.
            return ps.executeUpdate() == 1;
        }
    }

    public static void credit(Connection tx, UUID uuid, long amount) throws SQLException {
        // A zero or negative amount returns without checking that the account exists.
        if (amount <= 0) return;
        try (PreparedStatement ps = tx.prepareStatement("UPDATE accounts SET balance = balance + ? WHERE uuid = ?")) {
            ps.setLong(1, amount);
            ps.setString(2, uuid.toString());
            // The exception rolls back the enclosing transaction, which also undoes a debit made
            // earlier in it.
            if (ps.executeUpdate() != 1) {
                // Never credit into the void — that would silently destroy money.
                throw new SQLException("No account for " + uuid);
            }
        }
    }

    /** Writes one ledger row. {@code from}/{@code to} may be null for system endpoints. */
    public static void log(Connection tx, String type, UUID from, UUID to,
                            long amount, long fee, String memo) throws SQLException {
        // Rows are append-only. The timestamp comes from the server clock at insert time, and a
        // null memo is stored as an empty string to satisfy NOT NULL.
        try (PreparedStatement ps = tx.prepareStatement(
                "INSERT INTO transactions(type, from_uuid, to_uuid, amount, ts, memo, fee) VALUES (?,?,?,?,?,?,?)")) {
            ps.setString(1, type);
            ps.setString(2, from == null ? null : from.toString());
            ps.setString(3, to == null ? null : to.toString());
            // The schema's CHECK (amount > 0) rejects zero or negative amounts, which fails and
            // rolls back the enclosing transaction.
            ps.setLong(4, amount);
            ps.setLong(5, System.currentTimeMillis());
            ps.setString(6, memo == null ? "" : memo);
            ps.setLong(7, fee);
            ps.executeUpdate();
        }
    }

    /** Outcome of a guarded move. */
    public enum MoveStatus { OK, INSUFFICIENT }

    /**
     * The money mover: debit (amount plus fee) + credit + ledger row in one call; run inside
     * a transaction so it is all-or-nothing.
     */
    static MoveStatus move(Connection tx, String type, UUID from, UUID to,
                           long amount, long fee, String memo) throws SQLException {
        // The payer covers amount plus fee, while the payee gets only the amount. Example: amount
        // 100 with fee 5 debits 105, credits 100 and logs 100 with fee 5. addExact throws
        // ArithmeticException on overflow, which is a RuntimeException that inTransaction rolls
        // back.
        if (!debit(tx, from, Math.addExact(amount, fee))) return MoveStatus.INSUFFICIENT;
        // Reached only after the debit succeeded. On INSUFFICIENT nothing has been written, so the
        // caller's transaction commits nothing.
        credit(tx, to, amount);
        log(tx, type, from, to, amount, fee, memo);
        return MoveStatus.OK;
    }

    // ---- Messages ----

    /** Direct-chat unread count in one query (groups are counted separately). */
    static int unreadDirect(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM messages WHERE recipient = ? AND group_id = 0 AND is_read = 0")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Unread group messages since the caller's last_read watermark — one query rather than
     * a loop, with the caller's own posts excluded.
     */
    static int unreadGroups(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT COUNT(*) FROM messages m JOIN group_members gm ON gm.group_id = m.group_id
                WHERE gm.uuid = ?1 AND m.group_id > 0 AND m.id > gm.last_read AND m.sender <> ?1""")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    public CompletableFuture<Integer> unreadCount(UUID uuid) {
        // The two counts run as separate statements on the DB thread without a transaction. The
        // thread runs nothing else in between, so no write from this class can land between them.
        return submit(c -> unreadDirect(c, uuid) + unreadGroups(c, uuid));
    }

}
