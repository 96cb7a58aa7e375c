package nl.zendelia.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;

/** Client-side phone data store, filled by packets, consumed by screens. */
public final class ClientPhoneState {
    private ClientPhoneState() {}

    /**
     * The default server info applies until the server sends its own; reset() leaves it
     * untouched.
     */
    public static S2C.ServerInfo serverInfo = new S2C.ServerInfo(0, 0, 0, 0, true, 256);

    public static long balance;
    public static boolean balanceKnown;
    public static int unread;
    /**
     * Both the initial value and reset use 2, so the mode starts out the same for every session.
     */
    public static int gpsMode = 2;

    public static List<S2C.TxEntry> history = List.of();
    public static List<S2C.RequestEntry> requests = List.of();
    public static List<S2C.OrderEntry> orders = List.of();
    // Most recent bank outcome, shown as a status message.
    public static String statusKey = "";
    public static String statusArg = "";
    public static boolean statusOk = true;
    public static long statusTime;

    /**
     * Contacts stay null until the first contacts packet, so null means "not loaded" as distinct
     * from an empty list.
     */
    public static List<S2C.ContactEntry> contacts;
    public static List<S2C.GroupEntry> groups = List.of();
    public static S2C.ChatThread thread;
    /** LRU thread cache (max 20, access-order): a thread switched back to
     *  shows instantly from cache. */
    public static final Map<Conv, S2C.ChatThread> threads =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Conv, S2C.ChatThread> e) {
                    // Checked after each insert; the 21st entry evicts the least recently used
                    // thread, capping the cache at 20.
                    return size() > 20;
                }
            };
    /** "Typing…" indicator: conv -> (typing name, time at which the indicator expires). */
    public static final Map<Conv, Map.Entry<String, Long>> typing = new HashMap<>();
    /** Ad-hoc waypoint target. */
    public static S2C.WaypointEntry adhocTarget;
    /** Parkour boards received, by course name. */
    public static final Map<String, S2C.ParkourBoard> parkourBoards = new HashMap<>();

    public static List<S2C.PlayerPos> positions = List.of();
    public static long positionsTime;
    public static List<S2C.FriendEntry> friends = List.of();
    public static List<S2C.WaypointEntry> waypoints = List.of();
    /** ID of the waypoint being navigated to (0 = none). */
    public static long navigationTarget;
    /**
     * Maps entity id to a nonzero phone-use state; absent means not in use.
     */
    public static final Map<Integer, Integer> phoneUse = new HashMap<>();

    public static List<S2C.ListingEntry> listings = List.of();
    public static String marketStatusKey = "";
    public static String marketStatusArg = "";
    public static boolean marketStatusOk = true;
    public static long marketStatusTime;

    public static List<Long> photos = List.of();
    public static long justTakenPhoto;
    public static List<S2C.VideoEntry> videos = List.of();
    public static long justRecordedVideo;

    public static S2C.StorageHubs storageHubs;

    public static S2C.ParkourCourses parkour;
    public static S2C.ParkourBoard parkourBoard;

    public static boolean cctvView;
    public static boolean cctvManage;
    public static List<S2C.CctvCamera> cctvCameras;

    /** Last EmergencyAlerts received, newest first, with their local arrival time
     *  for the expiry check. */
    public static final List<Alert> alerts = new ArrayList<>();

    public record Alert(S2C.EmergencyAlert alert, long time) {}

    /** Splits the pipe-separated server translation args string into Object[]. */
    public static Object[] args(String joined) {
        // The argument to split is a regex, so the pipe has to be escaped; null or empty input
        // gives no arguments rather than one empty string.
        return joined == null || joined.isEmpty() ? new Object[0] : joined.split("\\|");
    }

    /** Clears the session state. */
    public static void reset() {
        phoneUse.clear();
        balance = 0;
        balanceKnown = false;
        unread = 0;
        gpsMode = 2;
        history = List.of();
        requests = List.of();
        orders = List.of();
        statusKey = "";
        statusArg = "";
        contacts = null;
        groups = List.of();
        thread = null;
        threads.clear();
        typing.clear();
        adhocTarget = null;
        parkourBoards.clear();
        positions = List.of();
        friends = List.of();
        waypoints = List.of();
        navigationTarget = 0;
        listings = List.of();
        marketStatusKey = "";
        photos = List.of();
        justTakenPhoto = 0;
        videos = List.of();
        justRecordedVideo = 0;
        storageHubs = null;
        parkour = null;
        parkourBoard = null;
        cctvView = false;
        cctvManage = false;
        cctvCameras = null;
        // Alerts survive closing and reopening the phone, but not the session.
        alerts.clear();
    }
}
