/*
 * Feeds every server-to-client payload of the phone feature into client state. Most receivers copy
 * the payload's fields into the static ClientPhoneState store or into the photo, video and CCTV
 * caches. They then call update so that a visible PhoneScreen can refresh its open app. A few
 * receivers reply with a request instead, for example to re-fetch a thread that is on screen or to
 * refresh after a server notification, and disconnecting clears the session caches. register has
 * to run once during client setup, before a connection begins, and the receivers then fire per
 * packet.
 */
package nl.zendelia.client;

import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.cctv.CctvView;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.phone.apps.ChatApp;
import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.Protocol;
import nl.zendelia.network.S2C;
import nl.zendelia.storage.StorageMenu;

/** Routes incoming S2C packets to the client state singleton + open screens. */
public final class ClientNetworking {
    private ClientNetworking() {}

    public static void register() {
        // The handler is empty: registering a receiver declares the channel to the server during
        // configuration, and the payload's contents are not used on the client.
        ClientConfigurationNetworking.registerGlobalReceiver(Protocol.Check.ID, (payload, ctx) -> {});
        // Everything cached for the session is dropped the moment the client leaves a
        // world. Runs on the client main thread, which owns every cache and field
        // touched here.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(() -> {
                    // ClientPhoneState.reset leaves serverInfo as it is, so the values from the
                    // previous server stay in use until the next ServerInfo arrives.
                    ClientPhoneState.reset();
                    PhoneScreen.forgetLast();
                    CctvView.reset();
                    PhotoCache.clear();
                    VideoCache.clear();
                }));

        ClientPlayNetworking.registerGlobalReceiver(S2C.ServerInfo.ID, (p, ctx) ->
                ClientPhoneState.serverInfo = p);

        ClientPlayNetworking.registerGlobalReceiver(S2C.PhoneUse.ID, (p, ctx) -> {
            // State 0 removes the entity, so the map only holds entity ids with a non-zero phone
            // state; any other value overwrites the previous one.
            if (p.state() == 0) ClientPhoneState.phoneUse.remove(p.entityId());
            else ClientPhoneState.phoneUse.put(p.entityId(), p.state());
        });
        ClientPlayNetworking.registerGlobalReceiver(S2C.Flash.ID, (p, ctx) ->
                PhoneWorld.flash(p.entityId()));

        ClientPlayNetworking.registerGlobalReceiver(S2C.Typing.ID, (p, ctx) -> {
            // The stored time is an expiry 4000 ms after local arrival (received at 10000 expires
            // at 14000). A newer packet for the same conversation overwrites both the name and the
            // expiry, and nothing here removes entries.
            ClientPhoneState.typing.put(p.conv(),
                    Map.entry(p.name(), System.currentTimeMillis() + 4000));
            update(PhoneScreen.Update.THREAD_TYPING);
        });

        // The thread we have open was read: re-request it.
        ClientPlayNetworking.registerGlobalReceiver(S2C.ThreadRead.ID, (p, ctx) -> {
            // The packet is ignored unless the visible phone is showing exactly this conversation.
            if (PhoneScreen.visible() instanceof PhoneScreen phone && phone.isViewingThread(p.conv()))
                ClientPlayNetworking.send(new C2S.OpenThread(p.conv()));
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.AtmBalance.ID, (p, ctx) -> {
            ClientPhoneState.balance = p.balance();
            ClientPhoneState.balanceKnown = true;
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.OpenPhone.ID, (p, ctx) -> {
            ClientPhoneState.balance = p.balance();
            ClientPhoneState.balanceKnown = true;
            ClientPhoneState.unread = p.unread();
            ClientPhoneState.gpsMode = p.gpsMode();
            // In walk mode the compact phone is expanded instead of opening a screen. Otherwise a
            // PhoneScreen that is already open is kept rather than replaced by a new one.
            if (WalkMode.active()) {
                WalkMode.expand();
            } else if (!(ctx.client().gui.screen() instanceof PhoneScreen)) {
                ctx.client().gui.setScreen(new PhoneScreen());
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.BankData.ID, (p, ctx) -> {
            ClientPhoneState.balance = p.balance();
            ClientPhoneState.balanceKnown = true;
            ClientPhoneState.history = p.history();
            ClientPhoneState.requests = p.requests();
            ClientPhoneState.orders = p.orders();
            // The status fields are only overwritten when the server sends a key. A plain data
            // refresh therefore keeps the last outcome and its local timestamp.
            if (!p.statusKey().isEmpty()) {
                ClientPhoneState.statusKey = p.statusKey();
                ClientPhoneState.statusArg = p.statusArg();
                ClientPhoneState.statusOk = p.ok();
                ClientPhoneState.statusTime = System.currentTimeMillis();
            }
            update(PhoneScreen.Update.BANK);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.Contacts.ID, (p, ctx) -> {
            ClientPhoneState.contacts = p.contacts();
            ClientPhoneState.groups = p.groups();
            update(PhoneScreen.Update.CONTACTS);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.ChatThread.ID, (p, ctx) -> {
            // thread always holds the latest thread received. The threads cache also stores it,
            // and once more than 20 conversations are cached the least recently accessed one is
            // evicted.
            ClientPhoneState.thread = p;
            ClientPhoneState.threads.put(p.conv(), p); // LRU (access-order) cache of recently opened threads
            update(PhoneScreen.Update.THREAD);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.NewMessage.ID, (p, ctx) -> {
            Minecraft mc = ctx.client();
            // When the message belongs to the thread on screen, the unread count is not raised and
            // no toast is shown; the thread is fetched again so the new message appears in place.
            if (PhoneScreen.visible() instanceof PhoneScreen phone
                    && phone.isViewingThread(p.conv())) {
                // Thread open: re-request it instead of notifying.
                ClientPlayNetworking.send(new C2S.OpenThread(p.conv()));
                return;
            }
            ClientPhoneState.unread++;
            Component title = p.conv().isGroup()
                    ? Component.translatable("smartphone.notify.group_message", p.fromName(), p.groupName())
                    : Component.literal(p.fromName());
            // A photo with no text shows the translated photo label; a photo with text "hi" shows
            // "📷 hi"; plain text is shown as is.
            Component body = p.photo() && p.body().isEmpty()
                    ? Component.translatable("smartphone.messages.photo")
                    : Component.literal((p.photo() ? "📷 " : "") + p.body());
            // Locals are captured for the supplier, which builds a ChatApp for this conversation.
            // A group chat takes the group name as its title, a direct chat takes the sender's
            // name.
            Conv conv = p.conv();
            String chatTitle = conv.isGroup() ? p.groupName() : p.fromName();
            Notifications.post("messages", title, body, false, () -> new ChatApp(conv, chatTitle));
            update(PhoneScreen.Update.NEW_MESSAGE);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.UnreadCount.ID, (p, ctx) -> {
            ClientPhoneState.unread = p.count();
            // Messages that arrived while the player was offline are summed up once at login.
            if (p.onLogin() && p.count() > 0) {
                Notifications.post("messages", Component.translatable("smartphone.notify.offline_title"),
                        Component.translatable("smartphone.notify.offline_body", p.count()), false);
            }
            update(PhoneScreen.Update.UNREAD);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.Positions.ID, (p, ctx) -> {
            ClientPhoneState.positions = p.players();
            ClientPhoneState.positionsTime = System.currentTimeMillis();
            update(PhoneScreen.Update.POSITIONS);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.MapData.ID, (p, ctx) -> {
            ClientPhoneState.gpsMode = p.gpsMode();
            ClientPhoneState.friends = p.friends();
            ClientPhoneState.waypoints = p.waypoints();
            // 0 means "not navigating", so the check only runs while there is a target. If the
            // target's waypoint is missing from the new list, navigation stops: target 7 with
            // waypoint ids {3, 5} becomes 0.
            if (ClientPhoneState.navigationTarget > 0
                    && p.waypoints().stream().noneMatch(w -> w.id() == ClientPhoneState.navigationTarget))
                ClientPhoneState.navigationTarget = 0;
            update(PhoneScreen.Update.MAP);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.MarketData.ID, (p, ctx) -> {
            ClientPhoneState.listings = p.listings();
            if (!p.statusKey().isEmpty()) {
                ClientPhoneState.marketStatusKey = p.statusKey();
                ClientPhoneState.marketStatusArg = p.statusArg();
                ClientPhoneState.marketStatusOk = p.ok();
                ClientPhoneState.marketStatusTime = System.currentTimeMillis();
            }
            update(PhoneScreen.Update.MARKET);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.VideoData.ID, (p, ctx) -> {
            VideoCache.receive(p.id(), p.thumb(), p.data());
            // Video and photo arrivals both use the PHOTO update.
            update(PhoneScreen.Update.PHOTO);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.PhotoData.ID, (p, ctx) -> {
            PhotoCache.receive(p.id(), p.jpeg());
            update(PhoneScreen.Update.PHOTO);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.GalleryData.ID, (p, ctx) -> {
            ClientPhoneState.photos = p.photos();
            ClientPhoneState.videos = p.videos();
            // 0 in either field means nothing new. A non-zero id stays set until reset, and a
            // recorded video is passed to VideoRecorder before being stored.
            if (p.justTaken() != 0) ClientPhoneState.justTakenPhoto = p.justTaken();
            if (p.justRecorded() != 0) {
                VideoRecorder.stored(p.justRecorded());
                ClientPhoneState.justRecordedVideo = p.justRecorded();
            }
            update(PhoneScreen.Update.GALLERY);
        });

        // A fresh alert from the same sender replaces the previous one and goes to
        // the top; alerts older than ten minutes are dropped as well.
        ClientPlayNetworking.registerGlobalReceiver(S2C.EmergencyAlert.ID, (p, ctx) -> {
            // The alert's age is measured against local arrival time, so an alert stored at t is
            // dropped by any alert that arrives after t + 600000 ms.
            ClientPhoneState.alerts.removeIf(a -> a.alert().from().equals(p.from())
                    || System.currentTimeMillis() - a.time() > 600000L);
            ClientPhoneState.alerts.add(0, new ClientPhoneState.Alert(p, System.currentTimeMillis()));
            Notifications.post("emergency",
                    Component.translatable("smartphone.emergency.alert_title", p.name()),
                    Component.translatable("smartphone.emergency.alert_body", p.x(), p.y(), p.z()),
                    true);
            update(PhoneScreen.Update.ALERT);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.StorageContents.ID, (p, ctx) -> {
            // Only mirror into the open StorageMenu with the matching container id.
            if (ctx.player() != null && ctx.player().containerMenu instanceof StorageMenu menu
                    && menu.containerId == p.containerId()) {
                menu.entries = p.entries();
                menu.linked = p.linked();
                menu.unavailable = p.unavailable();
                menu.usedSlots = p.usedSlots();
                menu.totalSlots = p.totalSlots();
                // The counter is bumped on every applied snapshot, after all fields are assigned.
                // It changes whenever the mirrored contents are replaced.
                menu.contentsVersion++;
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.StorageHubs.ID, (p, ctx) -> {
            ClientPhoneState.storageHubs = p;
            update(PhoneScreen.Update.STORAGE);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.ParkourCourses.ID, (p, ctx) -> {
            ClientPhoneState.parkour = p;
            update(PhoneScreen.Update.PARKOUR);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.ParkourBoard.ID, (p, ctx) -> {
            ClientPhoneState.parkourBoard = p;
            ClientPhoneState.parkourBoards.put(p.course(), p);
            update(PhoneScreen.Update.PARKOUR);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.CctvAccess.ID, (p, ctx) -> {
            // The phone is only told to refresh when the view permission flips; a change to the
            // manage flag alone is stored silently.
            boolean changed = ClientPhoneState.cctvView != p.view();
            ClientPhoneState.cctvView = p.view();
            ClientPhoneState.cctvManage = p.manage();
            if (changed) update(PhoneScreen.Update.CCTV);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.CctvCameras.ID, (p, ctx) -> {
            ClientPhoneState.cctvCameras = p.cameras();
            update(PhoneScreen.Update.CCTV);
        });

        ClientPlayNetworking.registerGlobalReceiver(S2C.CctvRecording.ID, (p, ctx) ->
                CctvView.onRecording(p));
        ClientPlayNetworking.registerGlobalReceiver(S2C.CctvViewStart.ID, (p, ctx) ->
                CctvView.start(p));
        // An empty reason key ends the view with a null reason. Otherwise the key is translated,
        // and the server's fallback text is used when no translation exists.
        ClientPlayNetworking.registerGlobalReceiver(S2C.CctvViewEnd.ID, (p, ctx) ->
                CctvView.end(false, false, p.reasonKey().isEmpty() ? null
                        : Component.translatableWithFallback(p.reasonKey(), p.reasonFallback())));

        // Server-side events: toast + silent refresh of the open app.
        ClientPlayNetworking.registerGlobalReceiver(S2C.Notify.ID, (p, ctx) -> {
            Notifications.post(p);
            // The toast is always posted. A follow-up request is only sent while the phone is
            // visible with an app open.
            if (PhoneScreen.visible() instanceof PhoneScreen phone && phone.current() != null) {
                String app = phone.current().id();
                switch (p.app()) {
                    // Bank data is refreshed for the bank and home apps, and market listings for
                    // the market app. Messages and settings notifications send their request
                    // whatever app is open.
                    case "bank", "market" -> { // money movement: bank data follows incl. balance label
                        if (app.equals("bank") || app.equals("home"))
                            ClientPlayNetworking.send(C2S.BankRequest.INSTANCE);
                        if (app.equals("market")) ClientPlayNetworking.send(new C2S.MarketRequest(""));
                    }
                    case "parkour" -> {
                        if (app.equals("parkour")) ClientPlayNetworking.send(C2S.ParkourRequest.INSTANCE);
                    }
                    case "messages" -> ClientPlayNetworking.send(C2S.ContactsRequest.INSTANCE);
                    case "settings" -> ClientPlayNetworking.send(C2S.MapRequest.INSTANCE);
                    default -> {}
                }
            }
        });
    }

    /**
     * Does nothing when no PhoneScreen is visible; the state written beforehand is kept either
     * way.
     */
    private static void update(PhoneScreen.Update update) {
        if (PhoneScreen.visible() instanceof PhoneScreen phone) phone.onUpdate(update);
    }
}
