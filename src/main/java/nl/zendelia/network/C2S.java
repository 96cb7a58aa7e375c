/*
 * Declares the network payload records for banking, chat, group chats, location, map, market,
 * photos, storage hubs, parkour, camera feeds, video and the ATM. Each record pairs a static Type,
 * built by typeOf from a path string, with a StreamCodec. The codec writes the record's components
 * in a fixed order to a RegistryFriendlyByteBuf and reads them back in that order into the
 * canonical constructor. Records without components use a unit codec over a shared INSTANCE, so
 * their payload body is empty. The string-length, list-size and byte-array caps in the codecs are
 * checked while decoding.
 */
package nl.zendelia.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.ZendeLia;

/**
 * Client -> Server payloads.
 */
public final class C2S {

    /**
     * The class only holds nested records and constants, so the private constructor keeps the
     * holder itself from being instantiated.
     */
    private C2S() {}

    /** Largest accepted chat photo as JPEG bytes. */
    public static final int MAX_PHOTO_BYTES = 60_000;

    /** Largest accepted video clip in bytes. */
    public static final int MAX_VIDEO_BYTES = 1_500_000;

    /**
     * Shared factory for every record's ID. It wraps the identifier that ZendeLia.id builds from
     * path in a new Type, and the type parameter is inferred from the field being assigned. Type
     * equality depends only on that identifier, so each path string passed here must be unique, or
     * two records would report equal types.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(
            String path) {
        return new CustomPacketPayload.Type<>(ZendeLia.id(path));
    }

    // ==== banking ===============================================================

    /** Opens the bank session. */
    public record BankRequest() implements CustomPacketPayload {
        /**
         * INSTANCE must stay above CODEC. Static fields initialize top to bottom, and unit()
         * captures the value it is handed at that moment, so swapping the two lines would give the
         * codec null.
         */
        public static final BankRequest INSTANCE = new BankRequest();
        /**
         * ID is created when BankRequest itself is first initialized, not when C2S is, because
         * each nested record has its own static initializer.
         */
        public static final CustomPacketPayload.Type<BankRequest> ID = typeOf("bank_request");
        /**
         * unit() writes no bytes and always decodes to INSTANCE. Encoding checks that the value
         * equals INSTANCE, which every BankRequest does, because a record with no components
         * equals any other instance of its type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BankRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        /**
         * type() is how CustomPacketPayload exposes an instance's identifier. Returning the static
         * ID means every BankRequest reports the same Type, and the same holds for each record
         * below.
         */
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Money transfer to another player. */
    public record BankTransfer(String target, long amount, String memo)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BankTransfer> ID = typeOf("bank_transfer");
        /**
         * Wire order is target, amount, memo, and decoding feeds them in that order to the
         * canonical constructor, so reordering either this list or the record components breaks
         * compatibility. target is capped at 16 characters and memo at 64. VAR_LONG spends 7 value
         * bits per byte: an amount of 1000 takes 2 bytes, while a negative amount takes the full
         * 10 because the encoding is not zigzag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BankTransfer> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), BankTransfer::target,
                ByteBufCodecs.VAR_LONG, BankTransfer::amount,
                ByteBufCodecs.stringUtf8(64), BankTransfer::memo,
                BankTransfer::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** New amount request to another player. */
    public record PayRequestCreate(String target, long amount, String memo)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PayRequestCreate> ID = typeOf("pay_request_create");
        /**
         * Same layout and limits as BankTransfer, but under its own Type, so a request for money
         * is distinguishable from a payment even when all three fields match.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PayRequestCreate> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), PayRequestCreate::target,
                ByteBufCodecs.VAR_LONG, PayRequestCreate::amount,
                ByteBufCodecs.stringUtf8(64), PayRequestCreate::memo,
                PayRequestCreate::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Accept or reject an incoming amount request. */
    public record PayRequestRespond(long id, boolean accept) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PayRequestRespond> ID = typeOf("pay_request_respond");
        /**
         * id is a VAR_LONG (1 byte for 0 to 127, 2 bytes up to 16383), followed by one BOOL byte
         * for accept.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PayRequestRespond> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, PayRequestRespond::id,
                ByteBufCodecs.BOOL, PayRequestRespond::accept,
                PayRequestRespond::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Set up a recurring transfer order to another player. */
    public record StandingOrderCreate(String target, long amount, int intervalDays, String memo)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StandingOrderCreate> ID = typeOf("standing_order_create");
        /**
         * Four fields in fixed order. intervalDays is a VAR_INT of 1 to 5 bytes: an interval of 7
         * or 30 costs 1 byte, and a negative value costs all 5. The codec places no range on it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StandingOrderCreate> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), StandingOrderCreate::target,
                ByteBufCodecs.VAR_LONG, StandingOrderCreate::amount,
                ByteBufCodecs.VAR_INT, StandingOrderCreate::intervalDays,
                ByteBufCodecs.stringUtf8(64), StandingOrderCreate::memo,
                StandingOrderCreate::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Cancel a recurring transfer order. */
    public record StandingOrderCancel(long id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StandingOrderCancel> ID = typeOf("standing_order_cancel");
        /**
         * A one-field composite still goes through the canonical constructor, so the whole body is
         * the VAR_LONG id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StandingOrderCancel> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, StandingOrderCancel::id,
                StandingOrderCancel::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== meta ==================================================================

    /** Requests contacts and conversation inbox. */
    public record ContactsRequest() implements CustomPacketPayload {
        /**
         * Declared before CODEC for the same initialization-order reason as BankRequest.INSTANCE.
         */
        public static final ContactsRequest INSTANCE = new ContactsRequest();
        public static final CustomPacketPayload.Type<ContactsRequest> ID = typeOf("contacts_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, ContactsRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Selects a conversation. */
    public record OpenThread(Conv conv) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenThread> ID = typeOf("open_thread");
        /**
         * The whole body is whatever Conv.CODEC writes; decoding wraps that value in a new
         * OpenThread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenThread> CODEC =
                StreamCodec.composite(Conv.CODEC, OpenThread::conv, OpenThread::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Sends a message; the payload carries no sender. */
    public record SendMessage(Conv conv, String body, long photoId)
            implements CustomPacketPayload {
        /**
         * Decoded field order is conversation, body, then photoId as a VAR_LONG after the text. A
         * photoId of 0 costs one byte, and one of 60000 costs three.
         */
        public static final CustomPacketPayload.Type<SendMessage> ID = typeOf("send_message");
        // body is limited to 1024 characters while decoding.
        public static final StreamCodec<RegistryFriendlyByteBuf, SendMessage> CODEC = StreamCodec.composite(
                Conv.CODEC, SendMessage::conv,
                ByteBufCodecs.stringUtf8(1024), SendMessage::body,
                ByteBufCodecs.VAR_LONG, SendMessage::photoId,
                SendMessage::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== group chats ============================================================

    /** Create a group chat with a name and initial members (max 100). */
    public record GroupCreate(String name, List<UUID> members) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GroupCreate> ID = typeOf("group_create");
        /**
         * name is capped at 32 characters. members decodes as a VAR_INT count followed by 16 bytes
         * per UUID, and a count above 100 is rejected, so the largest list takes 1 + 1600 bytes.
         * The codec does not filter duplicate UUIDs, and an empty list is a valid encoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GroupCreate> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), GroupCreate::name,
                UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(100)), GroupCreate::members,
                GroupCreate::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Add or remove a member from an existing group chat. */
    public record GroupMembership(long groupId, UUID member, boolean add)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GroupMembership> ID = typeOf("group_membership");
        /**
         * Layout is a VAR_LONG group id, then the member UUID as two raw longs (16 bytes), then
         * one BOOL. add=false is the removal case.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GroupMembership> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, GroupMembership::groupId,
                UUIDUtil.STREAM_CODEC, GroupMembership::member,
                ByteBufCodecs.BOOL, GroupMembership::add,
                GroupMembership::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== location sharing =======================================================

    /** Starts/ends live-location sharing. */
    public record GpsSubscribe(boolean active) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GpsSubscribe> ID = typeOf("gps_subscribe");
        /**
         * The body is exactly one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GpsSubscribe> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, GpsSubscribe::active, GpsSubscribe::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Sets the GPS mode. */
    public record GpsMode(int mode) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GpsMode> ID = typeOf("gps_mode");
        /**
         * mode is a VAR_INT with no bound in the codec, so any int, including a negative one,
         * decodes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GpsMode> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, GpsMode::mode, GpsMode::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Add ({@code add=true}) or remove a player as GPS friend. */
    public record FriendSet(UUID friend, boolean add) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<FriendSet> ID = typeOf("friend_set");
        /**
         * The body is 17 bytes: 16 for the UUID and one for add.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FriendSet> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, FriendSet::friend,
                ByteBufCodecs.BOOL, FriendSet::add, FriendSet::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== map and waypoints ======================================================

    /** Opens the map. */
    public record MapRequest() implements CustomPacketPayload {
        /**
         * Kept above CODEC so unit() receives a non-null instance.
         */
        public static final MapRequest INSTANCE = new MapRequest();
        public static final CustomPacketPayload.Type<MapRequest> ID = typeOf("map_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, MapRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Saves a named waypoint. */
    public record WaypointSave(String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WaypointSave> ID = typeOf("waypoint_save");
        /**
         * name may hold at most 24 characters. The body carries only the name and no coordinates.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointSave> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(24), WaypointSave::name, WaypointSave::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Deletes a waypoint. */
    public record WaypointDelete(long id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WaypointDelete> ID = typeOf("waypoint_delete");
        /**
         * The body is only the VAR_LONG id of the waypoint.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointDelete> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, WaypointDelete::id, WaypointDelete::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== market =================================================================

    /** Requests a listing search. */
    public record MarketRequest(String query) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketRequest> ID = typeOf("market_request");
        /**
         * query is capped at 32 characters. An empty string is a valid encoding: one length byte
         * and no content bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarketRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), MarketRequest::query, MarketRequest::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Lists the item in a slot for {@code price}. */
    public record MarketSell(int slot, long price) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketSell> ID = typeOf("market_sell");
        /**
         * slot is a VAR_INT and price a VAR_LONG, and the codec bounds neither. For example, slot
         * 8 and price 250 encode as 1 and 2 bytes, since 250 is at least 128.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarketSell> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MarketSell::slot,
                ByteBufCodecs.VAR_LONG, MarketSell::price, MarketSell::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Buy ({@code buy=true}) or withdraw own listing. */
    public record MarketAction(long id, boolean buy) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketAction> ID = typeOf("market_action");
        /**
         * The listing id comes first. buy=false selects the withdraw case.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarketAction> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, MarketAction::id,
                ByteBufCodecs.BOOL, MarketAction::buy, MarketAction::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== photos =================================================================

    /** The client hands over a photo as JPEG; the payload carries no id. */
    public record PhotoUpload(byte[] jpeg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhotoUpload> ID = typeOf("photo_upload");
        /**
         * Decoding reads a VAR_INT length first and rejects any length above MAX_PHOTO_BYTES. The
         * prefix is 3 bytes for lengths from 16384 up to 60000, so a maximum-size photo takes
         * 60003 bytes on the wire. Record equality compares the array reference, not its contents.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoUpload> CODEC = StreamCodec.composite(
                ByteBufCodecs.byteArray(MAX_PHOTO_BYTES), PhotoUpload::jpeg, PhotoUpload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Loads a stored photo by id. */
    public record PhotoRequest(long id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhotoRequest> ID = typeOf("photo_request");
        /**
         * The body is only the VAR_LONG photo id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, PhotoRequest::id, PhotoRequest::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Gallery management: {@code deleteId} names the photo to delete from the gallery. */
    public record Gallery(long deleteId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Gallery> ID = typeOf("gallery");
        /**
         * deleteId is the only field, so this payload encodes no other gallery operation.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Gallery> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Gallery::deleteId, Gallery::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Presses the emergency button; the payload carries no data. */
    public record Emergency() implements CustomPacketPayload {
        /**
         * Declared ahead of CODEC so unit() captures a non-null instance.
         */
        public static final Emergency INSTANCE = new Emergency();
        public static final CustomPacketPayload.Type<Emergency> ID = typeOf("emergency");
        public static final StreamCodec<RegistryFriendlyByteBuf, Emergency> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Open request without payload data. */
    public record OpenRequest() implements CustomPacketPayload {
        public static final OpenRequest INSTANCE = new OpenRequest();
        /**
         * Nothing in the body says what to open; the Type path is the only thing that
         * distinguishes this payload.
         */
        public static final CustomPacketPayload.Type<OpenRequest> ID = typeOf("open_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== storage ================================================================

    /**
     * Hub: extract items into the inventory/hotbar.
     *
     * @param containerId hub container id
     * @param proto       item type to extract
     * @param amount      items to move
     * @param toInventory true=inventory, false=hotbar
     */
    public record StorageExtract(int containerId, ItemStack proto, int amount,
                                 boolean toInventory) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StorageExtract> ID = typeOf("storage_extract");
        /**
         * OPTIONAL_STREAM_CODEC lets proto be an empty stack, which ItemStack.STREAM_CODEC would
         * reject. Encoding an item needs the registry access that RegistryFriendlyByteBuf carries.
         * containerId and amount are VAR_INTs that the codec does not bound.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageExtract> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StorageExtract::containerId,
                ItemStack.OPTIONAL_STREAM_CODEC, StorageExtract::proto,
                ByteBufCodecs.VAR_INT, StorageExtract::amount,
                ByteBufCodecs.BOOL, StorageExtract::toInventory,
                StorageExtract::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Hub: store the whole carried stack (single=false) or one item (single=true). */
    public record StorageInsert(int containerId, boolean single) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StorageInsert> ID = typeOf("storage_insert");
        /**
         * The body carries no item, only the VAR_INT container id followed by the single flag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageInsert> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StorageInsert::containerId,
                ByteBufCodecs.BOOL, StorageInsert::single, StorageInsert::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Requests a fresh hub list. */
    public record StorageHubsRequest() implements CustomPacketPayload {
        /**
         * Same ordering rule as the other INSTANCE fields: it must be set before CODEC reads it.
         */
        public static final StorageHubsRequest INSTANCE = new StorageHubsRequest();
        public static final CustomPacketPayload.Type<StorageHubsRequest> ID = typeOf("storage_hubs_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageHubsRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Remote mode: opens a hub identified by {@code dimension} and {@code pos}. */
    public record StorageOpenRemote(String dimension, BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StorageOpenRemote> ID = typeOf("storage_open_remote");
        /**
         * dimension travels as a plain string of up to 128 characters. BlockPos.STREAM_CODEC packs
         * x, y and z into a single 8-byte long, so a typical body is about 9 to 40 bytes depending
         * on the dimension name.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageOpenRemote> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), StorageOpenRemote::dimension,
                BlockPos.STREAM_CODEC, StorageOpenRemote::pos,
                StorageOpenRemote::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== parkour ================================================================

    /** Opens the parkour app. */
    public record ParkourRequest() implements CustomPacketPayload {
        /**
         * Declared before CODEC so the unit codec captures a real instance.
         */
        public static final ParkourRequest INSTANCE = new ParkourRequest();
        public static final CustomPacketPayload.Type<ParkourRequest> ID = typeOf("parkour_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Requests the leaderboard of a course. */
    public record ParkourBoardRequest(String course) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ParkourBoardRequest> ID = typeOf("parkour_board_request");
        /**
         * course is capped at 32 characters; an empty name still encodes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourBoardRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), ParkourBoardRequest::course, ParkourBoardRequest::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Challenges the named player to a race on {@code course}. */
    public record ParkourChallenge(String course, String target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ParkourChallenge> ID = typeOf("parkour_challenge");
        /**
         * course comes first (at most 32 characters), then target (at most 16). Swapping the two
         * fields would decode each string into the other field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourChallenge> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(32), ParkourChallenge::course,
                ByteBufCodecs.stringUtf8(16), ParkourChallenge::target, ParkourChallenge::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Accept or reject an incoming parkour challenge. */
    public record ParkourRespond(boolean accept) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ParkourRespond> ID = typeOf("parkour_respond");
        /**
         * No challenge id is sent, only the answer byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourRespond> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ParkourRespond::accept, ParkourRespond::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== CCTV app ==================================================================

    /** Requests the list of cameras. */
    public record CctvList() implements CustomPacketPayload {
        /**
         * Must precede CODEC, as in the other component-free records.
         */
        public static final CctvList INSTANCE = new CctvList();
        public static final CustomPacketPayload.Type<CctvList> ID = typeOf("cctv_list");
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvList> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Asks for the feed of the camera at {@code dimension} and {@code pos}. */
    public record CctvView(String dimension, BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvView> ID = typeOf("cctv_view");
        /**
         * The camera is identified the same way StorageOpenRemote identifies a hub: a string of up
         * to 128 characters, then a packed block position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvView> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), CctvView::dimension,
                BlockPos.STREAM_CODEC, CctvView::pos, CctvView::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Ends the current camera feed. */
    public record CctvStop() implements CustomPacketPayload {
        /**
         * Set before CODEC so unit() holds this instance rather than null.
         */
        public static final CctvStop INSTANCE = new CctvStop();
        public static final CustomPacketPayload.Type<CctvStop> ID = typeOf("cctv_stop");
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvStop> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Turns the camera of the current feed to the given yaw and pitch. */
    public record CctvRotate(float yaw, float pitch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvRotate> ID = typeOf("cctv_rotate");
        /**
         * yaw and pitch are raw 4-byte floats, 8 bytes in total, and the codec does no clamping or
         * range check on them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvRotate> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, CctvRotate::yaw, ByteBufCodecs.FLOAT, CctvRotate::pitch, CctvRotate::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Renames a camera. */
    public record CctvRename(String dimension, BlockPos pos, String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvRename> ID = typeOf("cctv_rename");
        /**
         * Uses the same dimension and position prefix as CctvView, followed by the new name capped
         * at 24 characters.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvRename> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), CctvRename::dimension, BlockPos.STREAM_CODEC, CctvRename::pos,
                ByteBufCodecs.stringUtf8(24), CctvRename::name, CctvRename::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Sets the recording mode of a camera ({@code always} or not). */
    public record CctvMode(String dimension, BlockPos pos, boolean always) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvMode> ID = typeOf("cctv_mode");
        /**
         * Uses the same dimension and position prefix as CctvView, followed by a single BOOL byte
         * for always.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvMode> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(128), CctvMode::dimension, BlockPos.STREAM_CODEC, CctvMode::pos,
                ByteBufCodecs.BOOL, CctvMode::always, CctvMode::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Requests a replay of the current feed. */
    public record CctvReplayRequest() implements CustomPacketPayload {
        /**
         * Declared before CODEC so the unit codec has a non-null value.
         */
        public static final CctvReplayRequest INSTANCE = new CctvReplayRequest();
        public static final CustomPacketPayload.Type<CctvReplayRequest> ID = typeOf("cctv_replay_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvReplayRequest> CODEC =
                StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    // ==== chat status, phone use, video and location ================================

    /** Sent while the user is typing in a conversation. */
    public record Typing(Conv conv) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Typing> ID = typeOf("typing");
        /**
         * The body is only Conv.CODEC's output; it has the same layout as OpenThread, and only the
         * Type differs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Typing> CODEC =
                StreamCodec.composite(Conv.CODEC, Typing::conv, Typing::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Phone usage state. */
    public record PhoneUse(int state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhoneUse> ID = typeOf("phone_use");
        /**
         * state is a VAR_INT with no bound in the codec; values 0 to 127 take one byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhoneUse> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, PhoneUse::state, PhoneUse::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Uploads a video clip. */
    public record VideoUpload(byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VideoUpload> ID = typeOf("video_upload");
        /**
         * MAX_VIDEO_BYTES is below 2^21, so the length prefix is at most 3 bytes and a
         * maximum-size clip takes 1500003 bytes. Lengths above the cap are rejected while
         * decoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VideoUpload> CODEC = StreamCodec.composite(
                ByteBufCodecs.byteArray(MAX_VIDEO_BYTES), VideoUpload::data, VideoUpload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Shares a stored clip to a conversation. */
    public record ShareVideo(Conv conv, long id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ShareVideo> ID = typeOf("share_video");
        /**
         * The conversation comes first, then the clip id as a VAR_LONG.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShareVideo> CODEC = StreamCodec.composite(
                Conv.CODEC, ShareVideo::conv,
                ByteBufCodecs.VAR_LONG, ShareVideo::id, ShareVideo::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Requests a stored clip: full clip (thumb=false) or its thumbnail (thumb=true). */
    public record VideoRequest(long id, boolean thumb) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VideoRequest> ID = typeOf("video_request");
        /**
         * The VAR_LONG id is followed by one BOOL byte selecting the thumbnail or the full clip.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VideoRequest> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, VideoRequest::id,
                ByteBufCodecs.BOOL, VideoRequest::thumb, VideoRequest::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Deletes a stored clip. */
    public record VideoDelete(long id) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VideoDelete> ID = typeOf("video_delete");
        /**
         * The body is only the VAR_LONG id of the clip.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VideoDelete> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, VideoDelete::id, VideoDelete::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Camera flash. */
    public record Flash() implements CustomPacketPayload {
        /**
         * Declared above CODEC so the unit codec captures this instance.
         */
        public static final Flash INSTANCE = new Flash();
        public static final CustomPacketPayload.Type<Flash> ID = typeOf("flash");
        public static final StreamCodec<RegistryFriendlyByteBuf, Flash> CODEC = StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Sends the current position into the chat; the payload only names the conversation. */
    public record ShareLocation(Conv conv) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ShareLocation> ID = typeOf("share_location");
        /**
         * Has the same layout as Typing: Conv.CODEC is the entire body.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShareLocation> CODEC =
                StreamCodec.composite(Conv.CODEC, ShareLocation::conv, ShareLocation::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Peeks into the ATM at {@code pos}. */
    public record AtmPeek(BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AtmPeek> ID = typeOf("atm_peek");
        /**
         * The body is one packed 8-byte position; unlike CctvView, no dimension string is sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AtmPeek> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, AtmPeek::pos, AtmPeek::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
