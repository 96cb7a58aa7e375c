/*
 * Declares every serverbound, clientbound and configuration payload type, then binds each
 * serverbound type to the service call that handles it. Most receivers go through on(), which
 * hands the payload and sender to a Handler only when withPhone finds the phone server running and
 * the player holding a phone. Receivers with other rules call ServerPlayNetworking directly:
 * storage menu actions, ATM peeks, phone-use state, GPS unsubscribe, CCTV stop, rotate and replay.
 * Some handlers also apply a per-player Cooldowns.tryUse gate keyed by a string. Fabric needs
 * these payload types registered before it can send or receive them, so registerPayloadTypes comes
 * first.
 */
package nl.zendelia.network;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import nl.zendelia.cctv.CctvService;
import nl.zendelia.parkour.ParkourService;
import nl.zendelia.registry.ModBlocks;
import nl.zendelia.server.BankService;
import nl.zendelia.server.Cooldowns;
import nl.zendelia.server.EmergencyService;
import nl.zendelia.server.GpsService;
import nl.zendelia.server.MarketService;
import nl.zendelia.server.MessageService;
import nl.zendelia.server.PhoneServer;
import nl.zendelia.server.PhoneUseService;
import nl.zendelia.server.PhotoService;
import nl.zendelia.server.VideoService;
import nl.zendelia.storage.StorageMenu;
import nl.zendelia.storage.StorageService;

/** Registers all payload types and server-side receivers for the smartphone protocol. */
public final class ModNetworking {

    /**
     * Static-only holder, so instances are never created.
     */
    private ModNetworking() {
    }

    /** Registers every payload type with the network registry. */
    public static void registerPayloadTypes() {
        // Types the client may send during play; each ID is paired with the codec that decodes its
        // bytes.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s = PayloadTypeRegistry.serverboundPlay();
        c2s.register(C2S.BankRequest.ID, C2S.BankRequest.CODEC);
        c2s.register(C2S.BankTransfer.ID, C2S.BankTransfer.CODEC);
        c2s.register(C2S.PayRequestCreate.ID, C2S.PayRequestCreate.CODEC);
        c2s.register(C2S.PayRequestRespond.ID, C2S.PayRequestRespond.CODEC);
        c2s.register(C2S.StandingOrderCreate.ID, C2S.StandingOrderCreate.CODEC);
        c2s.register(C2S.StandingOrderCancel.ID, C2S.StandingOrderCancel.CODEC);
        c2s.register(C2S.ContactsRequest.ID, C2S.ContactsRequest.CODEC);
        c2s.register(C2S.OpenThread.ID, C2S.OpenThread.CODEC);
        c2s.register(C2S.SendMessage.ID, C2S.SendMessage.CODEC);
        c2s.register(C2S.GroupCreate.ID, C2S.GroupCreate.CODEC);
        c2s.register(C2S.GroupMembership.ID, C2S.GroupMembership.CODEC);
        c2s.register(C2S.GpsSubscribe.ID, C2S.GpsSubscribe.CODEC);
        c2s.register(C2S.GpsMode.ID, C2S.GpsMode.CODEC);
        c2s.register(C2S.FriendSet.ID, C2S.FriendSet.CODEC);
        c2s.register(C2S.MapRequest.ID, C2S.MapRequest.CODEC);
        c2s.register(C2S.WaypointSave.ID, C2S.WaypointSave.CODEC);
        c2s.register(C2S.WaypointDelete.ID, C2S.WaypointDelete.CODEC);
        c2s.register(C2S.MarketRequest.ID, C2S.MarketRequest.CODEC);
        c2s.register(C2S.MarketSell.ID, C2S.MarketSell.CODEC);
        c2s.register(C2S.MarketAction.ID, C2S.MarketAction.CODEC);
        // registerLarge is Fabric's variant for payloads above the normal packet limit. Its last
        // argument is the largest encoded size accepted for this type.
        c2s.registerLarge(C2S.PhotoUpload.ID, C2S.PhotoUpload.CODEC, 60064);
        c2s.register(C2S.PhotoRequest.ID, C2S.PhotoRequest.CODEC);
        c2s.register(C2S.Gallery.ID, C2S.Gallery.CODEC);
        c2s.register(C2S.Emergency.ID, C2S.Emergency.CODEC);
        c2s.register(C2S.OpenRequest.ID, C2S.OpenRequest.CODEC);
        c2s.register(C2S.StorageExtract.ID, C2S.StorageExtract.CODEC);
        c2s.register(C2S.StorageInsert.ID, C2S.StorageInsert.CODEC);
        c2s.register(C2S.StorageHubsRequest.ID, C2S.StorageHubsRequest.CODEC);
        c2s.register(C2S.StorageOpenRemote.ID, C2S.StorageOpenRemote.CODEC);
        c2s.register(C2S.ParkourRequest.ID, C2S.ParkourRequest.CODEC);
        c2s.register(C2S.ParkourBoardRequest.ID, C2S.ParkourBoardRequest.CODEC);
        c2s.register(C2S.ParkourChallenge.ID, C2S.ParkourChallenge.CODEC);
        c2s.register(C2S.ParkourRespond.ID, C2S.ParkourRespond.CODEC);
        c2s.register(C2S.CctvList.ID, C2S.CctvList.CODEC);
        c2s.register(C2S.CctvView.ID, C2S.CctvView.CODEC);
        c2s.register(C2S.CctvStop.ID, C2S.CctvStop.CODEC);
        c2s.register(C2S.CctvRotate.ID, C2S.CctvRotate.CODEC);
        c2s.register(C2S.CctvRename.ID, C2S.CctvRename.CODEC);
        c2s.register(C2S.CctvMode.ID, C2S.CctvMode.CODEC);
        c2s.register(C2S.AtmPeek.ID, C2S.AtmPeek.CODEC);
        c2s.register(C2S.Typing.ID, C2S.Typing.CODEC);
        c2s.register(C2S.ShareLocation.ID, C2S.ShareLocation.CODEC);
        c2s.register(C2S.CctvReplayRequest.ID, C2S.CctvReplayRequest.CODEC);
        c2s.register(C2S.PhoneUse.ID, C2S.PhoneUse.CODEC);
        // Video uploads also get an enlarged size limit, as photo uploads do.
        c2s.registerLarge(C2S.VideoUpload.ID, C2S.VideoUpload.CODEC, 1500064);
        c2s.register(C2S.VideoRequest.ID, C2S.VideoRequest.CODEC);
        c2s.register(C2S.VideoDelete.ID, C2S.VideoDelete.CODEC);
        c2s.register(C2S.ShareVideo.ID, C2S.ShareVideo.CODEC);
        c2s.register(C2S.Flash.ID, C2S.Flash.CODEC);
        // Adds the configuration-phase Check payload and the BEFORE_CONFIGURE handler that
        // disconnects clients unable to receive it. Calling it here ties the version check to the
        // normal payload setup.
        Protocol.register();

        // Types the server sends to clients during play; sending an unregistered type would fail,
        // so every S2C record used by the services needs an entry here.
        PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c = PayloadTypeRegistry.clientboundPlay();
        s2c.register(S2C.ServerInfo.ID, S2C.ServerInfo.CODEC);
        s2c.register(S2C.OpenPhone.ID, S2C.OpenPhone.CODEC);
        s2c.register(S2C.AtmBalance.ID, S2C.AtmBalance.CODEC);
        s2c.register(S2C.Typing.ID, S2C.Typing.CODEC);
        s2c.register(S2C.ThreadRead.ID, S2C.ThreadRead.CODEC);
        s2c.register(S2C.Notify.ID, S2C.Notify.CODEC);
        s2c.register(S2C.BankData.ID, S2C.BankData.CODEC);
        s2c.register(S2C.Contacts.ID, S2C.Contacts.CODEC);
        s2c.register(S2C.ChatThread.ID, S2C.ChatThread.CODEC);
        s2c.register(S2C.NewMessage.ID, S2C.NewMessage.CODEC);
        s2c.register(S2C.UnreadCount.ID, S2C.UnreadCount.CODEC);
        s2c.register(S2C.Positions.ID, S2C.Positions.CODEC);
        s2c.register(S2C.MapData.ID, S2C.MapData.CODEC);
        s2c.register(S2C.MarketData.ID, S2C.MarketData.CODEC);
        // Photo data going to clients gets an enlarged size limit, as photo uploads do.
        s2c.registerLarge(S2C.PhotoData.ID, S2C.PhotoData.CODEC, 60064);
        s2c.register(S2C.GalleryData.ID, S2C.GalleryData.CODEC);
        s2c.register(S2C.EmergencyAlert.ID, S2C.EmergencyAlert.CODEC);
        // Storage contents, CCTV recordings and video data below also use registerLarge, each with
        // its own maximum size.
        s2c.registerLarge(S2C.StorageContents.ID, S2C.StorageContents.CODEC, 8388608);
        s2c.register(S2C.StorageHubs.ID, S2C.StorageHubs.CODEC);
        s2c.register(S2C.ParkourCourses.ID, S2C.ParkourCourses.CODEC);
        s2c.register(S2C.ParkourBoard.ID, S2C.ParkourBoard.CODEC);
        s2c.register(S2C.CctvAccess.ID, S2C.CctvAccess.CODEC);
        s2c.register(S2C.CctvCameras.ID, S2C.CctvCameras.CODEC);
        s2c.register(S2C.CctvViewStart.ID, S2C.CctvViewStart.CODEC);
        s2c.register(S2C.CctvViewEnd.ID, S2C.CctvViewEnd.CODEC);
        s2c.registerLarge(S2C.CctvRecording.ID, S2C.CctvRecording.CODEC, 8388672);
        s2c.register(S2C.PhoneUse.ID, S2C.PhoneUse.CODEC);
        s2c.registerLarge(S2C.VideoData.ID, S2C.VideoData.CODEC, 1500064);
        s2c.register(S2C.Flash.ID, S2C.Flash.CODEC);
    }

    /** Wires server-side receive handlers to their services. */
    public static void registerServerReceivers() {
        // The request payload's fields are not read; the reply is built entirely from the sender's
        // server-side data.
        on(C2S.BankRequest.ID, (p, player) -> BankService.sendBankData(player, "", "", true));
        on(C2S.BankTransfer.ID, (p, player) -> BankService.transfer(player, p.target(), p.amount(), p.memo()));
        on(C2S.PayRequestCreate.ID, (p, player) -> BankService.createRequest(player, p.target(), p.amount(), p.memo()));
        on(C2S.PayRequestRespond.ID, (p, player) -> BankService.respondRequest(player, p.id(), p.accept()));
        on(C2S.StandingOrderCreate.ID, (p, player) ->
                BankService.createOrder(player, p.target(), p.amount(), p.intervalDays(), p.memo()));
        on(C2S.StandingOrderCancel.ID, (p, player) -> BankService.cancelOrder(player, p.id()));
        // Bypasses on(): it never checks PhoneServer.isRunning, and state 0 is applied even when
        // hasPhone is false. Any nonzero state is applied only while the player holds a phone.
        ServerPlayNetworking.registerGlobalReceiver(C2S.PhoneUse.ID, (payload, ctx) -> {
            if (payload.state() == 0 || PhoneServer.hasPhone(ctx.player())) {
                PhoneUseService.set(ctx.player(), payload.state());
            }
        });
        on(C2S.Flash.ID, (p, player) -> PhoneUseService.flash(player));
        on(C2S.VideoUpload.ID, (p, player) -> VideoService.upload(player, p.data()));
        on(C2S.VideoRequest.ID, (p, player) -> VideoService.request(player, p.id(), p.thumb()));
        on(C2S.VideoDelete.ID, (p, player) -> VideoService.delete(player, p.id()));
        on(C2S.ShareVideo.ID, (p, player) -> VideoService.share(player, p.conv(), p.id()));
        on(C2S.ContactsRequest.ID, (p, player) -> MessageService.sendContacts(player));
        on(C2S.OpenThread.ID, (p, player) -> MessageService.openThread(player, p.conv()));
        on(C2S.SendMessage.ID, (p, player) -> MessageService.send(player, p.conv(), p.body(), p.photoId()));
        on(C2S.GroupCreate.ID, (p, player) -> MessageService.createGroup(player, p.name(), p.members()));
        on(C2S.GroupMembership.ID, (p, player) ->
                MessageService.membership(player, p.groupId(), p.member(), p.add()));

        // Bypasses on() so that turning GPS off always reaches GpsService.unsubscribe, even
        // without a phone or a running server. Turning it on still goes through the withPhone
        // check.
        ServerPlayNetworking.registerGlobalReceiver(C2S.GpsSubscribe.ID, (payload, ctx) -> {
            if (!payload.active()) {
                GpsService.unsubscribe(ctx.player());
            } else {
                withPhone(ctx.player(), GpsService::subscribe);
            }
        });
        on(C2S.GpsMode.ID, (p, player) -> GpsService.setMode(player, p.mode()));
        on(C2S.FriendSet.ID, (p, player) -> GpsService.setFriend(player, p.friend(), p.add()));
        on(C2S.MapRequest.ID, (p, player) -> GpsService.sendMapData(player));
        on(C2S.WaypointSave.ID, (p, player) -> GpsService.saveWaypoint(player, p.name()));
        on(C2S.WaypointDelete.ID, (p, player) -> GpsService.deleteWaypoint(player, p.id()));
        on(C2S.MarketRequest.ID, (p, player) -> MarketService.sendMarket(player, p.query(), "", "", true));
        on(C2S.MarketSell.ID, (p, player) -> MarketService.sell(player, p.slot(), p.price()));
        // One payload type serves two actions: the buy flag chooses between buying listing id and
        // cancelling it.
        on(C2S.MarketAction.ID, (p, player) -> {
            if (p.buy()) {
                MarketService.buy(player, p.id());
            } else {
                MarketService.cancel(player, p.id());
            }
        });
        on(C2S.PhotoUpload.ID, (p, player) -> PhotoService.upload(player, p.jpeg()));
        on(C2S.PhotoRequest.ID, (p, player) -> PhotoService.request(player, p.id()));
        on(C2S.Gallery.ID, (p, player) -> PhotoService.gallery(player, p.deleteId()));
        on(C2S.Emergency.ID, (p, player) -> EmergencyService.trigger(player));
        // Storage hub menu actions apply only if the player still has that hub open.
        ServerPlayNetworking.registerGlobalReceiver(C2S.StorageExtract.ID, (payload, ctx) -> {
            // Three checks must all pass. The open menu must be a StorageMenu, its containerId
            // must equal the one the client sent, and it must still be valid for the player. A
            // packet for a menu that has since closed or been replaced is dropped. No phone check
            // applies here.
            if (ctx.player().containerMenu instanceof StorageMenu menu && menu.containerId == payload.containerId()
                    && menu.stillValid(ctx.player())) {
                menu.extract(ctx.player(), payload.proto(), payload.amount(), payload.toInventory());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(C2S.StorageInsert.ID, (payload, ctx) -> {
            // Same three guards as extract, so a stale insert cannot act on a different open menu.
            if (ctx.player().containerMenu instanceof StorageMenu menu && menu.containerId == payload.containerId()
                    && menu.stillValid(ctx.player())) {
                menu.insertCarried(payload.single());
            }
        });
        on(C2S.StorageHubsRequest.ID, (p, player) -> StorageService.sendHubs(player));
        on(C2S.StorageOpenRemote.ID, (p, player) -> {
            // Opening a remote hub is throttled per player under the key "storage_open"; a request
            // refused by the cooldown is dropped without reply.
            if (Cooldowns.tryUse(player.getUUID(), "storage_open", 500)) {
                StorageService.openRemote(player, p.dimension(), p.pos());
            }
        });
        on(C2S.ParkourRequest.ID, (p, player) -> ParkourService.sendCourses(player));
        on(C2S.ParkourBoardRequest.ID, (p, player) -> ParkourService.sendBoard(player, p.course()));
        on(C2S.ParkourChallenge.ID, (p, player) -> {
            // Challenges use their own cooldown key, so spamming challenges does not block other
            // phone actions.
            if (Cooldowns.tryUse(player.getUUID(), "parkour_challenge", 3000)) {
                ParkourService.challenge(player, p.course(), p.target());
            }
        });
        on(C2S.ParkourRespond.ID, (p, player) -> {
            // The course list is sent again right after responding, so the client's view reflects
            // the outcome of the accept or decline.
            ParkourService.respond(player, p.accept());
            ParkourService.sendCourses(player);
        });
        on(C2S.CctvList.ID, (p, player) -> CctvService.sendList(player));
        on(C2S.CctvView.ID, (p, player) -> {
            // Camera switching is throttled under "cctv_view" before CctvService.view is called.
            if (Cooldowns.tryUse(player.getUUID(), "cctv_view", 300)) {
                CctvService.view(player, p.dimension(), p.pos());
            }
        });
        on(C2S.CctvRename.ID, (p, player) -> CctvService.rename(player, p.dimension(), p.pos(), p.name()));
        on(C2S.Typing.ID, (p, player) -> MessageService.typing(player, p.conv()));
        on(C2S.ShareLocation.ID, (p, player) -> MessageService.shareLocation(player, p.conv()));
        on(C2S.CctvMode.ID, (p, player) -> CctvService.setMode(player, p.dimension(), p.pos(), p.always()));
        // Peeking at the balance from a nearby ATM block does not require a phone, so it bypasses on():
        ServerPlayNetworking.registerGlobalReceiver(C2S.AtmPeek.ID, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // Requires the phone server to be running but not a phone. The cooldown is consulted
            // before the position checks below.
            if (!PhoneServer.isRunning() || !Cooldowns.tryUse(player.getUUID(), "atm_peek", 4000)) {
                return;
            }
            // Squared distance is compared with 64, so the ATM must be within 8 blocks. For
            // example, offsets of 6 and 5 blocks give 36 + 25 = 61 and pass, while 6 and 6 give 72
            // and are rejected. The block at the sent position must also be an ATM, so a client
            // cannot name an arbitrary spot.
            if (player.blockPosition().distSqr(payload.pos()) > 8.0 * 8.0
                    || !player.level().getBlockState(payload.pos()).is(ModBlocks.ATM)) {
                return;
            }
            // The balance lookup is handed to PhoneServer.then with the player. The callback sends
            // AtmBalance to the player it receives, pl, rather than capturing the outer variable.
            PhoneServer.then(PhoneServer.db().balance(player.getUUID()), player,
                    (pl, balance) -> ServerPlayNetworking.send(pl, new S2C.AtmBalance(balance)));
        });
        ServerPlayNetworking.registerGlobalReceiver(C2S.CctvReplayRequest.ID, (payload, ctx) -> {
            // Replays need no phone or running-server check, only the "cctv_replay" cooldown.
            if (Cooldowns.tryUse(ctx.player().getUUID(), "cctv_replay", 1000)) {
                CctvService.sendRecording(ctx.player());
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(C2S.CctvStop.ID, (payload, ctx) ->
                CctvService.stop(ctx.player(), null, null));
        ServerPlayNetworking.registerGlobalReceiver(C2S.CctvRotate.ID, (payload, ctx) -> {
            // Float.isFinite rejects NaN and both infinities, so only real angles reach
            // CctvService.rotate.
            if (Float.isFinite(payload.yaw()) && Float.isFinite(payload.pitch())) {
                CctvService.rotate(ctx.player(), payload.yaw(), payload.pitch());
            }
        });
        on(C2S.OpenRequest.ID, (p, player) -> {
            // Opening the phone needs both the withPhone check from on() and the "open" cooldown.
            if (Cooldowns.tryUse(player.getUUID(), "open", 250)) {
                PhoneServer.openPhone(player);
            }
        });
    }

    /** Registers a receiver that ignores payloads from players without a running server + phone. */
    private static <T extends CustomPacketPayload> void on(CustomPacketPayload.Type<T> type, Handler<T> handler) {
        // Wraps the typed handler so the phone gate runs first. The player passed to the handler
        // is always the sender taken from the network context, never a value from the payload.
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, ctx) ->
                withPhone(ctx.player(), player -> handler.handle(payload, player)));
    }

    private static void withPhone(ServerPlayer player, Consumer<ServerPlayer> action) {
        // The && short-circuits, so hasPhone is only asked while the server is running. If either
        // check fails, the payload is dropped with no reply to the client.
        if (PhoneServer.isRunning() && PhoneServer.hasPhone(player)) {
            action.accept(player);
        }
    }

    /**
     * Like a BiConsumer, but named for payload and sender; on() uses it so handlers receive the
     * decoded payload and the sending player directly.
     */
    @FunctionalInterface
    private interface Handler<T> {
        void handle(T payload, ServerPlayer player);
    }
}
