/*
 * Declares the payload records this mod sends from server to client, each with a stream codec that
 * turns it into bytes and back. Every top-level payload pairs a CustomPacketPayload.Type, built by
 * typeOf from a name string, with a CODEC made by StreamCodec.composite. Its type() returns that
 * Type, so the networking layer can match the payload to its registration. Row records such as
 * TxEntry or HubEntry have only a CODEC and travel inside payloads as counted lists. The shared
 * STR codec and the field order of each composite form the contract between writer and reader, so
 * both sides must be built from this same code.
 */
package nl.zendelia.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.ZendeLia;

/**
 * Server -> client packets.
 */
public final class S2C {
    /**
     * S2C only groups the nested records, and the private constructor keeps it from being
     * instantiated.
     */
    private S2C() {}

    /**
     * Generic in T, so each ID field infers its own payload type from the assignment, for example
     * Type<ServerInfo> inside ServerInfo, with no cast.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String name) {
        // The resource id comes from ZendeLia.id(name), so the name string, not the record's class
        // name, identifies the payload on the wire. ChatThread, for instance, uses "thread" and
        // Flash uses "flash_fx". Names must stay distinct, and renaming a string changes the wire
        // id even though the record keeps its name.
        return new CustomPacketPayload.Type<>(ZendeLia.id(name));
    }

    /**
     * STRING_UTF8 is declared over a plain ByteBuf, and cast() narrows it to
     * RegistryFriendlyByteBuf so it can sit in composites beside registry-aware codecs such as the
     * ItemStack and Component ones. It writes a VarInt length and then the UTF-8 bytes, and it
     * caps strings at 32767 characters. Every String field below inherits that cap, including
     * memos, message bodies and status arguments.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, String> STR = ByteBufCodecs.STRING_UTF8.cast();

    /** Public server settings: fees, interest, emergency reach and message length. */
    public record ServerInfo(double transferFeePercent, long transferFeeMinimum, double marketFeePercent,
                             double dailyInterestPercent, boolean emergencyToAll, int maxMessageLength) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerInfo> ID = typeOf("server_info");
        /**
         * composite writes fields in exactly this order and reads them back in the same order into
         * the canonical constructor, so the codec order must mirror the record components.
         * Swapping two DOUBLE entries would still compile but would silently exchange the values.
         * Doubles take a fixed eight bytes, while VAR_LONG and VAR_INT grow with the size of the
         * value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerInfo> CODEC = StreamCodec.composite(
                ByteBufCodecs.DOUBLE, ServerInfo::transferFeePercent,
                ByteBufCodecs.VAR_LONG, ServerInfo::transferFeeMinimum,
                ByteBufCodecs.DOUBLE, ServerInfo::marketFeePercent,
                ByteBufCodecs.DOUBLE, ServerInfo::dailyInterestPercent,
                ByteBufCodecs.BOOL, ServerInfo::emergencyToAll,
                ByteBufCodecs.VAR_INT, ServerInfo::maxMessageLength,
                ServerInfo::new);
        /**
         * Returns the static ID, which is how the payload is tied to its registered codec. Every
         * payload below follows the same pattern.
         */
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }

        /** The fee on a transfer of this amount: the percentage, but at least the minimum. */
        public long feeFor(long amount) {
            // A percentage of zero or below means no fee at all, even when transferFeeMinimum is
            // above zero. The minimum only comes into play once a positive percentage is set.
            if (transferFeePercent <= 0) return 0L;
            // Takes the percentage share, floors it, then raises it to the minimum. With 1.5
            // percent and a minimum of 10, an amount of 2000 gives floor(30.0) = 30, so the fee is
            // 30. An amount of 100 gives floor(1.5) = 1, which is raised to 10.
            return Math.max(transferFeeMinimum, (long) Math.floor(amount * transferFeePercent / 100.0));
        }
    }

    /** The carried ATM card's balance. */
    public record AtmBalance(long balance) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AtmBalance> ID = typeOf("atm_balance");
        /**
         * A single VAR_LONG. A small non-negative balance takes one or two bytes, while any
         * negative value costs the full ten bytes, because VarLong does not zigzag-encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AtmBalance> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, AtmBalance::balance, AtmBalance::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Tells the client to open the phone GUI. */
    public record OpenPhone(long balance, int unread, int gpsMode) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPhone> ID = typeOf("open_phone");
        /**
         * balance is a VarLong, and unread and gpsMode are VarInts. gpsMode crosses as a bare
         * integer, and nothing here checks its range, so any VarInt value decodes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPhone> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, OpenPhone::balance,
                ByteBufCodecs.VAR_INT, OpenPhone::unread,
                ByteBufCodecs.VAR_INT, OpenPhone::gpsMode, OpenPhone::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A notification; {@code app} is the app it belongs to. */
    public record Notify(String app, Component title, Component body) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Notify> ID = typeOf("notify");
        /**
         * app goes through STR. title and body use ComponentSerialization's Component stream
         * codec, which carries styled text and needs the registry access that
         * RegistryFriendlyByteBuf supplies. That need is why every codec in this file is typed on
         * that buffer.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Notify> CODEC = StreamCodec.composite(
                STR, Notify::app,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Notify::title,
                ComponentSerialization.TRUSTED_STREAM_CODEC, Notify::body,
                Notify::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One bank transaction. */
    public record TxEntry(String type, String counterparty, long amount, long fee, String memo, long timestamp) {
        /**
         * TxEntry has no ID or type(), so it is never sent alone; it travels only inside
         * BankData's history list. amount, fee and timestamp are VarLongs, so large values such as
         * timestamps cost more bytes than small amounts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TxEntry> CODEC = StreamCodec.composite(
                STR, TxEntry::type,
                STR, TxEntry::counterparty,
                ByteBufCodecs.VAR_LONG, TxEntry::amount,
                ByteBufCodecs.VAR_LONG, TxEntry::fee,
                STR, TxEntry::memo,
                ByteBufCodecs.VAR_LONG, TxEntry::timestamp, TxEntry::new);
    }

    /** One payment request; {@code incoming} = sent to you. */
    public record RequestEntry(long id, String otherName, long amount, String memo, boolean incoming, long timestamp) {
        /**
         * id comes first as a VarLong. incoming is a single boolean byte, and the other fields
         * follow in the record's component order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, RequestEntry::id,
                STR, RequestEntry::otherName,
                ByteBufCodecs.VAR_LONG, RequestEntry::amount,
                STR, RequestEntry::memo,
                ByteBufCodecs.BOOL, RequestEntry::incoming,
                ByteBufCodecs.VAR_LONG, RequestEntry::timestamp, RequestEntry::new);
    }

    /** One standing order; {@code incoming} = you receive it, else you pay it. */
    public record OrderEntry(long id, String otherName, long amount, int intervalDays, long daysUntilNext, String memo, boolean incoming) {
        /**
         * intervalDays is a VarInt but daysUntilNext is a VarLong. These widths must stay as they
         * are, because reading one with the other's codec would misparse every field after it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OrderEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, OrderEntry::id,
                STR, OrderEntry::otherName,
                ByteBufCodecs.VAR_LONG, OrderEntry::amount,
                ByteBufCodecs.VAR_INT, OrderEntry::intervalDays,
                ByteBufCodecs.VAR_LONG, OrderEntry::daysUntilNext,
                STR, OrderEntry::memo,
                ByteBufCodecs.BOOL, OrderEntry::incoming, OrderEntry::new);
    }

    /** The whole bank page. {@code statusKey} describes the result of the last action. */
    public record BankData(long balance, List<TxEntry> history, List<RequestEntry> requests, List<OrderEntry> orders,
                           String statusKey, String statusArg, boolean ok) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BankData> ID = typeOf("bank_data");
        /**
         * Each list is written as a VarInt count followed by that many entries through its row
         * codec, so an empty list costs one byte. The three status fields come after all three
         * lists, and ok is the last byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BankData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, BankData::balance,
                TxEntry.CODEC.apply(ByteBufCodecs.list()), BankData::history,
                RequestEntry.CODEC.apply(ByteBufCodecs.list()), BankData::requests,
                OrderEntry.CODEC.apply(ByteBufCodecs.list()), BankData::orders,
                STR, BankData::statusKey,
                STR, BankData::statusArg,
                ByteBufCodecs.BOOL, BankData::ok, BankData::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One contact in your own list. */
    public record ContactEntry(UUID uuid, String name, boolean online, int unread, boolean friend) {
        /**
         * UUIDUtil.STREAM_CODEC writes the uuid as two longs, a fixed 16 bytes, unlike the
         * variable-length numbers around it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ContactEntry> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ContactEntry::uuid,
                STR, ContactEntry::name,
                ByteBufCodecs.BOOL, ContactEntry::online,
                ByteBufCodecs.VAR_INT, ContactEntry::unread,
                ByteBufCodecs.BOOL, ContactEntry::friend, ContactEntry::new);
    }

    /** A group chat you're in. */
    public record GroupEntry(long id, String name, int members, int unread) {
        /**
         * members and unread are VarInts, so values under 128 fit in one byte each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GroupEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, GroupEntry::id,
                STR, GroupEntry::name,
                ByteBufCodecs.VAR_INT, GroupEntry::members,
                ByteBufCodecs.VAR_INT, GroupEntry::unread, GroupEntry::new);
    }

    /** Your contacts + groups list. */
    public record Contacts(List<ContactEntry> contacts, List<GroupEntry> groups) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Contacts> ID = typeOf("contacts");
        /**
         * Both lists travel in one payload, contacts first and groups second, so the receiver
         * always gets both sets together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Contacts> CODEC = StreamCodec.composite(
                ContactEntry.CODEC.apply(ByteBufCodecs.list()), Contacts::contacts,
                GroupEntry.CODEC.apply(ByteBufCodecs.list()), Contacts::groups, Contacts::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A message in a thread. {@code photoId} is the photo it shares; {@code kind} is one of the constants below. */
    public record MessageEntry(boolean mine, String sender, String body, long photoId, long timestamp,
                               int kind, String data, boolean read) {
        /**
         * kind is written as a plain VarInt, so each of these four values takes one byte. Nothing
         * in the codec rejects a kind outside 0 to 3.
         */
        public static final int TEXT = 0, PAY_REQUEST = 1, LOCATION = 2, VIDEO = 3;
        /**
         * Eight fields in this order: mine, sender, body, photoId, timestamp, kind, data, read.
         * photoId and data are always written, even for entries that do not use them, because the
         * codec has no optional wrapper.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MessageEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, MessageEntry::mine,
                STR, MessageEntry::sender,
                STR, MessageEntry::body,
                ByteBufCodecs.VAR_LONG, MessageEntry::photoId,
                ByteBufCodecs.VAR_LONG, MessageEntry::timestamp,
                ByteBufCodecs.VAR_INT, MessageEntry::kind,
                STR, MessageEntry::data,
                ByteBufCodecs.BOOL, MessageEntry::read, MessageEntry::new);
    }

    /** The conversation {@code conv} was read. */
    public record ThreadRead(Conv conv) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ThreadRead> ID = typeOf("thread_read");
        /**
         * conv is encoded by Conv.CODEC. ThreadRead, Typing, ChatThread and NewMessage all put it
         * first.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ThreadRead> CODEC = StreamCodec.composite(
                Conv.CODEC, ThreadRead::conv, ThreadRead::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** {@code name} is typing in {@code conv}. */
    public record Typing(Conv conv, String name) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Typing> ID = typeOf("typing");
        /**
         * Only the conversation and one name string are sent; no timestamp travels with it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Typing> CODEC = StreamCodec.composite(
                Conv.CODEC, Typing::conv, STR, Typing::name, Typing::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A full conversation with its members and messages. */
    public record ChatThread(Conv conv, String title, boolean online, List<String> members,
                             List<MessageEntry> messages) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ChatThread> ID = typeOf("thread");
        /**
         * members is a list of bare STR names, each under the STR cap, while messages reuse
         * MessageEntry.CODEC. title and online sit between conv and the two lists.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChatThread> CODEC = StreamCodec.composite(
                Conv.CODEC, ChatThread::conv,
                STR, ChatThread::title,
                ByteBufCodecs.BOOL, ChatThread::online,
                STR.apply(ByteBufCodecs.list()), ChatThread::members,
                MessageEntry.CODEC.apply(ByteBufCodecs.list()), ChatThread::messages, ChatThread::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A new message in a conversation. */
    public record NewMessage(Conv conv, String fromName, String groupName, String body, boolean photo, long timestamp) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NewMessage> ID = typeOf("new_message");
        /**
         * photo is only a flag here, unlike MessageEntry, which carries a photoId. fromName and
         * groupName are both written on every message, whatever the conversation is.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NewMessage> CODEC = StreamCodec.composite(
                Conv.CODEC, NewMessage::conv,
                STR, NewMessage::fromName,
                STR, NewMessage::groupName,
                STR, NewMessage::body,
                ByteBufCodecs.BOOL, NewMessage::photo,
                ByteBufCodecs.VAR_LONG, NewMessage::timestamp, NewMessage::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Refreshes the unread badge; {@code onLogin} marks the count sent at login. */
    public record UnreadCount(int count, boolean onLogin) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UnreadCount> ID = typeOf("unread_count");
        /**
         * A VarInt followed by one boolean byte, so the body is only a few bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, UnreadCount> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, UnreadCount::count,
                ByteBufCodecs.BOOL, UnreadCount::onLogin, UnreadCount::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One player's coords for the map. */
    public record PlayerPos(UUID uuid, String name, int x, int z, float yaw, boolean friend) {
        /**
         * x and z are VarInts and there is no y. yaw is a four-byte float written unchanged. A
         * negative coordinate costs five bytes, because VarInt does not zigzag-encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPos> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, PlayerPos::uuid,
                STR, PlayerPos::name,
                ByteBufCodecs.VAR_INT, PlayerPos::x,
                ByteBufCodecs.VAR_INT, PlayerPos::z,
                ByteBufCodecs.FLOAT, PlayerPos::yaw,
                ByteBufCodecs.BOOL, PlayerPos::friend, PlayerPos::new);
    }

    /** Live player positions for the map. */
    public record Positions(List<PlayerPos> players) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Positions> ID = typeOf("positions");
        /**
         * One counted list of PlayerPos rows. An empty list is still a valid payload of a single
         * zero count byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Positions> CODEC = StreamCodec.composite(
                PlayerPos.CODEC.apply(ByteBufCodecs.list()), Positions::players, Positions::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A friend-list entry (friend tracking). */
    public record FriendEntry(UUID uuid, String name) {
        /**
         * Only uuid and name are sent, unlike PlayerPos, which adds a position, yaw and the friend
         * flag.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FriendEntry> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, FriendEntry::uuid,
                STR, FriendEntry::name, FriendEntry::new);
    }

    /** One saved waypoint. */
    public record WaypointEntry(long id, String name, String dimension, int x, int y, int z) {
        /**
         * dimension travels as free text, so any dimension string decodes. y is kept here, unlike
         * PlayerPos.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WaypointEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, WaypointEntry::id,
                STR, WaypointEntry::name,
                STR, WaypointEntry::dimension,
                ByteBufCodecs.VAR_INT, WaypointEntry::x,
                ByteBufCodecs.VAR_INT, WaypointEntry::y,
                ByteBufCodecs.VAR_INT, WaypointEntry::z, WaypointEntry::new);
    }

    /** The Map app's static data: GPS mode, friend list, waypoints. */
    public record MapData(int gpsMode, List<FriendEntry> friends, List<WaypointEntry> waypoints) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MapData> ID = typeOf("map_data");
        /**
         * gpsMode, the same kind of integer that OpenPhone carries, is followed by the friends
         * list and then the waypoints list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MapData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MapData::gpsMode,
                FriendEntry.CODEC.apply(ByteBufCodecs.list()), MapData::friends,
                WaypointEntry.CODEC.apply(ByteBufCodecs.list()), MapData::waypoints, MapData::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One market listing; {@code mine} = your own listing. */
    public record ListingEntry(long id, String seller, ItemStack item, long price, boolean mine) {
        /**
         * ItemStack.OPTIONAL_STREAM_CODEC accepts an empty stack, which the non-optional ItemStack
         * codec would refuse. It also uses the buffer's registry access to write the item and its
         * data.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ListingEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, ListingEntry::id,
                STR, ListingEntry::seller,
                ItemStack.OPTIONAL_STREAM_CODEC, ListingEntry::item,
                ByteBufCodecs.VAR_LONG, ListingEntry::price,
                ByteBufCodecs.BOOL, ListingEntry::mine, ListingEntry::new);
    }

    /** The market page; {@code statusKey} is the result line. */
    public record MarketData(List<ListingEntry> listings, String statusKey, String statusArg, boolean ok) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<MarketData> ID = typeOf("market_data");
        /**
         * The same status trio as BankData, statusKey, statusArg and ok, written after the
         * listings.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MarketData> CODEC = StreamCodec.composite(
                ListingEntry.CODEC.apply(ByteBufCodecs.list()), MarketData::listings,
                STR, MarketData::statusKey,
                STR, MarketData::statusArg,
                ByteBufCodecs.BOOL, MarketData::ok, MarketData::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A photo's JPEG bytes. */
    public record PhotoData(long id, byte[] jpeg) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhotoData> ID = typeOf("photo_data");
        /**
         * The byte array is length-prefixed and bounded by C2S.MAX_PHOTO_BYTES, the limit constant
         * defined in C2S. An incoming array longer than that fails to decode rather than being cut
         * short.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhotoData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, PhotoData::id,
                ByteBufCodecs.byteArray(C2S.MAX_PHOTO_BYTES), PhotoData::jpeg, PhotoData::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One gallery video: frame count + fps, so the gallery can show its length. */
    public record VideoEntry(long id, int frames, int fps) {
        /**
         * The seconds() helper below divides frames by fps, with fps clamped to at least 1. So 90
         * frames at 30 fps gives 3.0, and 90 frames at 0 fps gives 90.0 instead of a division by
         * zero.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VideoEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, VideoEntry::id,
                ByteBufCodecs.VAR_INT, VideoEntry::frames,
                ByteBufCodecs.VAR_INT, VideoEntry::fps, VideoEntry::new);
        /** Length in seconds. */
        public float seconds() { return frames / (float) Math.max(1, fps); }
    }

    /** Your own gallery: photo and video ids. */
    public record GalleryData(List<Long> photos, long justTaken, List<VideoEntry> videos, long justRecorded) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<GalleryData> ID = typeOf("gallery_data");
        /**
         * photos is a list of boxed Longs, each one a VarLong. The wire order is photos,
         * justTaken, videos, justRecorded, so each single id follows its list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GalleryData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), GalleryData::photos,
                ByteBufCodecs.VAR_LONG, GalleryData::justTaken,
                VideoEntry.CODEC.apply(ByteBufCodecs.list()), GalleryData::videos,
                ByteBufCodecs.VAR_LONG, GalleryData::justRecorded, GalleryData::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** An emergency alert from a player at the given position. */
    public record EmergencyAlert(UUID from, String name, int x, int y, int z, String dimension) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EmergencyAlert> ID = typeOf("emergency_alert");
        /**
         * Sends the sender's uuid and name, then a block position as three separate VarInts rather
         * than BlockPos.STREAM_CODEC, and finally the dimension string.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EmergencyAlert> CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, EmergencyAlert::from,
                STR, EmergencyAlert::name,
                ByteBufCodecs.VAR_INT, EmergencyAlert::x,
                ByteBufCodecs.VAR_INT, EmergencyAlert::y,
                ByteBufCodecs.VAR_INT, EmergencyAlert::z,
                STR, EmergencyAlert::dimension, EmergencyAlert::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One item stack and its count in the network's pool. */
    public record StorageEntry(ItemStack item, long count) {
        /**
         * count is carried as its own VarLong beside the stack, so it is not bound by the stack's
         * own int count. The stack uses the optional codec, so an empty stack still encodes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageEntry> CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, StorageEntry::item,
                ByteBufCodecs.VAR_LONG, StorageEntry::count, StorageEntry::new);
    }

    /** A network's pooled inventory for container {@code containerId}. */
    public record StorageContents(int containerId, List<StorageEntry> entries,
                                  int linked, int unavailable, int usedSlots, int totalSlots) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StorageContents> ID = typeOf("storage_contents");
        /**
         * Writes containerId, then the entries list, then four VarInt counters: linked,
         * unavailable, usedSlots and totalSlots. The codec does not check that usedSlots stays
         * within totalSlots.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageContents> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StorageContents::containerId,
                StorageEntry.CODEC.apply(ByteBufCodecs.list()), StorageContents::entries,
                ByteBufCodecs.VAR_INT, StorageContents::linked,
                ByteBufCodecs.VAR_INT, StorageContents::unavailable,
                ByteBufCodecs.VAR_INT, StorageContents::usedSlots,
                ByteBufCodecs.VAR_INT, StorageContents::totalSlots, StorageContents::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One storage hub. */
    public record HubEntry(String dimension, int x, int y, int z, String name, String owner, boolean mine) {
        /**
         * The position is split into a dimension string and three VarInts. name and owner are
         * separate strings, and mine is one boolean byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HubEntry> CODEC = StreamCodec.composite(
                STR, HubEntry::dimension,
                ByteBufCodecs.VAR_INT, HubEntry::x,
                ByteBufCodecs.VAR_INT, HubEntry::y,
                ByteBufCodecs.VAR_INT, HubEntry::z,
                STR, HubEntry::name,
                STR, HubEntry::owner,
                ByteBufCodecs.BOOL, HubEntry::mine, HubEntry::new);
    }

    /** The storage hub list. */
    public record StorageHubs(List<HubEntry> hubs, boolean remoteEnabled, long fee) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StorageHubs> ID = typeOf("storage_hubs");
        /**
         * remoteEnabled and fee come after the hub list. fee is a VarLong, so a large fee still
         * fits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorageHubs> CODEC = StreamCodec.composite(
                HubEntry.CODEC.apply(ByteBufCodecs.list()), StorageHubs::hubs,
                ByteBufCodecs.BOOL, StorageHubs::remoteEnabled,
                ByteBufCodecs.VAR_LONG, StorageHubs::fee, StorageHubs::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One parkour course with its record and your own best. */
    public record ParkourCourse(String name, String display, int checkpoints, int x, int y, int z,
                                String dimension, long myBest, String recordName, long recordMs,
                                int myRank, int players) {
        /**
         * Twelve fields in one composite, written in the record's declared order. myBest and
         * recordMs are VarLongs, and checkpoints, the coordinates, myRank and players are VarInts.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourCourse> CODEC = StreamCodec.composite(
                STR, ParkourCourse::name, STR, ParkourCourse::display,
                ByteBufCodecs.VAR_INT, ParkourCourse::checkpoints,
                ByteBufCodecs.VAR_INT, ParkourCourse::x, ByteBufCodecs.VAR_INT, ParkourCourse::y,
                ByteBufCodecs.VAR_INT, ParkourCourse::z, STR, ParkourCourse::dimension,
                ByteBufCodecs.VAR_LONG, ParkourCourse::myBest,
                STR, ParkourCourse::recordName, ByteBufCodecs.VAR_LONG, ParkourCourse::recordMs,
                ByteBufCodecs.VAR_INT, ParkourCourse::myRank, ByteBufCodecs.VAR_INT, ParkourCourse::players,
                ParkourCourse::new);
    }

    /** The parkour app's list page. {@code inviteFrom}/{@code inviteCourse} = a pending challenge. */
    public record ParkourCourses(List<ParkourCourse> courses, String inviteFrom, String inviteCourse) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ParkourCourses> ID = typeOf("parkour_courses");
        /**
         * inviteFrom and inviteCourse are always written as strings. The codec has no optional
         * form, so even when no challenge is pending, some string value must still be encoded.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourCourses> CODEC = StreamCodec.composite(
                ParkourCourse.CODEC.apply(ByteBufCodecs.list()), ParkourCourses::courses,
                STR, ParkourCourses::inviteFrom, STR, ParkourCourses::inviteCourse, ParkourCourses::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One row of a course scoreboard. */
    public record ParkourBoardEntry(int rank, String name, long ms, int wins, boolean me) {
        /**
         * Writes rank, name, ms, wins and me in that order; ms is the only VarLong.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourBoardEntry> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ParkourBoardEntry::rank, STR, ParkourBoardEntry::name,
                ByteBufCodecs.VAR_LONG, ParkourBoardEntry::ms, ByteBufCodecs.VAR_INT, ParkourBoardEntry::wins,
                ByteBufCodecs.BOOL, ParkourBoardEntry::me, ParkourBoardEntry::new);
    }

    /** A course scoreboard: top rows plus the player's own numbers. */
    public record ParkourBoard(String course, String display, List<ParkourBoardEntry> entries,
                               int myRank, long myBest, int myRuns, int myWins) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ParkourBoard> ID = typeOf("parkour_board");
        /**
         * course and display come first, then the entry list, then myRank, myBest, myRuns and
         * myWins. Of those four personal numbers, only myBest is a VarLong.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParkourBoard> CODEC = StreamCodec.composite(
                STR, ParkourBoard::course, STR, ParkourBoard::display,
                ParkourBoardEntry.CODEC.apply(ByteBufCodecs.list()), ParkourBoard::entries,
                ByteBufCodecs.VAR_INT, ParkourBoard::myRank, ByteBufCodecs.VAR_LONG, ParkourBoard::myBest,
                ByteBufCodecs.VAR_INT, ParkourBoard::myRuns, ByteBufCodecs.VAR_INT, ParkourBoard::myWins,
                ParkourBoard::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** What you may do with the camera network. */
    public record CctvAccess(boolean view, boolean manage) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvAccess> ID = typeOf("cctv_access");
        /**
         * Two independent boolean bytes. The codec itself allows manage to be true while view is
         * false.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvAccess> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, CctvAccess::view, ByteBufCodecs.BOOL, CctvAccess::manage, CctvAccess::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** One camera: where it is, what it is called and its state. */
    public record CctvCamera(String dimension, BlockPos pos, String name, boolean online, int viewers,
                             boolean sameDim, boolean always, boolean active) {
        /**
         * BlockPos.STREAM_CODEC packs the three coordinates into one long, so pos costs a fixed
         * eight bytes. HubEntry and EmergencyAlert instead use separate VarInt coordinates.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvCamera> CODEC = StreamCodec.composite(
                STR, CctvCamera::dimension, BlockPos.STREAM_CODEC, CctvCamera::pos, STR, CctvCamera::name,
                ByteBufCodecs.BOOL, CctvCamera::online, ByteBufCodecs.VAR_INT, CctvCamera::viewers,
                ByteBufCodecs.BOOL, CctvCamera::sameDim, ByteBufCodecs.BOOL, CctvCamera::always,
                ByteBufCodecs.BOOL, CctvCamera::active, CctvCamera::new);
    }

    /**
     * Sends the whole camera list at once, as a counted list of CctvCamera rows.
     */
    public record CctvCameras(List<CctvCamera> cameras) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvCameras> ID = typeOf("cctv_cameras");
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvCameras> CODEC = StreamCodec.composite(
                CctvCamera.CODEC.apply(ByteBufCodecs.list()), CctvCameras::cameras, CctvCameras::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Opens the CCTV view; {@code canControl} = the viewer may control the camera. */
    public record CctvViewStart(BlockPos pos, String name, boolean canControl) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvViewStart> ID = typeOf("cctv_view_start");
        /**
         * Writes pos, name and canControl in that order, with pos packed by BlockPos.STREAM_CODEC.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvViewStart> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, CctvViewStart::pos, STR, CctvViewStart::name,
                ByteBufCodecs.BOOL, CctvViewStart::canControl, CctvViewStart::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Closes the CCTV view; {@code reasonKey} is the reason, {@code reasonFallback} its plain text. */
    public record CctvViewEnd(String reasonKey, String reasonFallback) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvViewEnd> ID = typeOf("cctv_view_end");
        /**
         * Both strings are written every time, the key first and then the fallback.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvViewEnd> CODEC = StreamCodec.composite(
                STR, CctvViewEnd::reasonKey, STR, CctvViewEnd::reasonFallback, CctvViewEnd::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A recording of the camera at {@code pos}. */
    public record CctvRecording(BlockPos pos, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CctvRecording> ID = typeOf("cctv_recording");
        /**
         * 8 << 20 is 8,388,608 bytes (8 MiB), and a longer recording fails to decode. Unlike the
         * photo and video limits, this bound is written out here rather than taken from C2S.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CctvRecording> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, CctvRecording::pos,
                ByteBufCodecs.byteArray(8 << 20), CctvRecording::data, CctvRecording::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** The phone-use state of entity {@code entityId}. */
    public record PhoneUse(int entityId, int state) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PhoneUse> ID = typeOf("phone_use_state");
        /**
         * entityId and state are both VarInts. state crosses as a bare integer, with no range
         * check in the codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PhoneUse> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, PhoneUse::entityId, ByteBufCodecs.VAR_INT, PhoneUse::state, PhoneUse::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Flash effect at entity {@code entityId}. */
    public record Flash(int entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Flash> ID = typeOf("flash_fx");
        /**
         * Only the entity id is sent, as one VarInt; no position or duration travels with the
         * effect.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Flash> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Flash::entityId, Flash::new);
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** A video's thumbnail ({@code thumb}) or its other data. */
    public record VideoData(long id, boolean thumb, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<VideoData> ID = typeOf("video_data");
        /**
         * thumb is written before data. data is bounded by C2S.MAX_VIDEO_BYTES whether or not
         * thumb is set, so thumbnails and other video data share one limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VideoData> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, VideoData::id, ByteBufCodecs.BOOL, VideoData::thumb,
                ByteBufCodecs.byteArray(C2S.MAX_VIDEO_BYTES), VideoData::data, VideoData::new);
        /**
         * Returns the "video_data" Type; this is the last payload in the class.
         */
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
