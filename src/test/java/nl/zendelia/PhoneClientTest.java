package nl.zendelia;

import static nl.zendelia.Jobs.balance;
import static nl.zendelia.Jobs.count;
import static nl.zendelia.Jobs.give;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.useBlock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import nl.zendelia.cctv.CctvService;
import nl.zendelia.client.CameraCapture;
import nl.zendelia.client.CameraMode;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.PhoneKeys;
import nl.zendelia.client.VideoCache;
import nl.zendelia.client.VideoRecorder;
import nl.zendelia.client.cctv.CctvClips;
import nl.zendelia.client.cctv.CctvMp4;
import nl.zendelia.client.cctv.CctvReplay;
import nl.zendelia.client.cctv.CctvScreen;
import nl.zendelia.client.cctv.CctvView;
import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.phone.apps.BankApp;
import nl.zendelia.client.phone.apps.CalculatorApp;
import nl.zendelia.client.phone.apps.CctvApp;
import nl.zendelia.client.phone.apps.ChatApp;
import nl.zendelia.client.phone.apps.PhotosApp;
import nl.zendelia.client.screen.AtmScreen;
import nl.zendelia.client.screen.StorageScreen;
import nl.zendelia.client.ui.PhoneField;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;
import nl.zendelia.registry.ModItems;
import nl.zendelia.screen.CurrencyEntry;
import nl.zendelia.storage.StorageHubBlockEntity;
import nl.zendelia.storage.StorageMenu;
import standin.Host;

/** The phone as its user drives it: the client's screens, keys and receivers, with the client attached to Steve. */
class PhoneClientTest {
    // Keys as the game's KeyEvent numbers them (GLFW key codes).
    static final int ENTER = GLFW.GLFW_KEY_ENTER, ESCAPE = GLFW.GLFW_KEY_ESCAPE, TAB = GLFW.GLFW_KEY_TAB,
            BACKSPACE = GLFW.GLFW_KEY_BACKSPACE, DELETE = GLFW.GLFW_KEY_DELETE, RIGHT = GLFW.GLFW_KEY_RIGHT,
            KEY_R = GLFW.GLFW_KEY_R, KEY_C = GLFW.GLFW_KEY_C, KEY_P = GLFW.GLFW_KEY_P;

    /**
     * One temporary directory serves every test in the class, so the world, screenshots and
     * database carry over from test to test.
     */
    @TempDir
    static Path dir;
    static Host host;
    static ServerPlayer steve;
    static ServerPlayer alex;

    @BeforeAll
    static void start() {
        host = Host.start(dir);
        steve = host.join("Steve", true);
        // Only Steve has the client, so every screen, key and receiver in these tests is his.
        host.attachClient(steve);
        steve.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        // Operator level 4; ServerJobsTest shows the balance commands refuse a player without it,
        // and the tests give Steve money.
        steve.setPermissionLevel(4);
        // Alex has a phone too but no client: he is the contact, payee and subject on the other
        // end.
        alex = host.join("Alex", true);
        alex.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Each test starts with the camera off and no screen open. */
    @AfterEach
    void closeAll() {
        // The camera keeps the screen closed, so it is stopped first; otherwise the next test
        // would find no screen and could not open the phone.
        if (CameraMode.active()) CameraMode.stop();
        Minecraft.getInstance().gui.setScreen(null);
        // One tick lets the closed screen take effect before the next test starts.
        host.tick();
    }

    static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** A private field of the phone's classes, which keep their layout and state to themselves. */
    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Ends the phone's open and page slides: they run on the wall clock and swallow clicks meanwhile. */
    static void settle() throws Exception {
        if (screen() instanceof PhoneScreen phone) {
            // Zeroing both start times makes the slides count as long over, so the next click
            // lands.
            for (String clock : List.of("openedAt", "navAt")) field(PhoneScreen.class, clock).setLong(phone, 0L);
        }
    }

    /** Presses the open key, P by default, until the phone is up on Home; the server ignores opens 250 ms apart. */
    static PhoneScreen openPhone() throws Exception {
        // So the phone opens on Home and not on the app an earlier test left open.
        PhoneScreen.forgetLast();
        // Up to ten presses, each followed by a wait of up to 100 ticks, because an open too soon
        // after the last is dropped.
        for (int i = 0; i < 10 && !(screen() instanceof PhoneScreen); i++) {
            press(KEY_P);
            host.tickUntil(() -> screen() instanceof PhoneScreen, 100);
        }
        settle();
        return assertInstanceOf(PhoneScreen.class, screen());
    }

    /** The open screen's widgets of a type, in layout order. */
    static <T> List<T> widgets(Class<T> type) {
        return screen().children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    static PhoneField input(String key) {
        return widgets(PhoneField.class).stream().filter(f -> f.key().equals(key)).findFirst().orElseThrow();
    }

    /** The home screen's tile of an app, found by its label. */
    static UiKit.AppTile appTile(String app) throws Exception {
        for (UiKit.AppTile tile : widgets(UiKit.AppTile.class)) {
            // The label is private; comparing the translated text keeps the lookup in step with
            // the language file.
            Component name = (Component) field(UiKit.AppTile.class, "name").get(tile);
            if (name.getString().equals(Component.translatable("smartphone.app." + app).getString())) return tile;
        }
        throw new AssertionError("no tile for " + app);
    }

    /** A left click on the open screen, as the mouse gives it. */
    static void click(double x, double y) throws Exception {
        settle();
        // Button 0 is the left button; no modifiers are held.
        MouseButtonEvent event = new MouseButtonEvent(x, y, 0, 0);
        screen().mouseClicked(event, false);
        // The click may close the screen, as the camera tile does, so the release goes only to a
        // screen still open.
        if (screen() != null) screen().mouseReleased(event);
        settle();
    }

    static void tap(AbstractWidget w) throws Exception {
        // Aims at the widget's centre, clear of its edges.
        click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Taps a text field (looked up afresh, as rebuilds replace fields) and types into it. */
    static void type(String key, String text) throws Exception {
        tap(input(key));
        // Typed by code point, so a character outside the basic plane arrives as one event.
        text.codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
    }

    static void key(int key) {
        screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** A key pressed and released on the client's keyboard, a tick apart. */
    static void press(int key) {
        // Through the client's own key handling, so key bindings such as the open key fire; key()
        // reaches the open screen only.
        Minecraft.getInstance().keyPressed(new KeyEvent(key, 0, 0));
        // The tick between press and release lets the binding be seen as held.
        host.tick();
        Minecraft.getInstance().keyReleased(new KeyEvent(key, 0, 0));
    }

    static boolean noted(String text) {
        // Title and body are joined, so the text can be found in either.
        return Notifications.HISTORY.stream().anyMatch(n -> (n.title() + " " + n.body()).contains(text));
    }

    /** Opens the phone on Home and taps an app's tile there; returns the app now on top. */
    static Object openApp(String app) throws Exception {
        PhoneScreen phone = openPhone();
        tap(appTile(app));
        return phone.current();
    }

    /** Opens the messages app and taps the first contact, Alex (the only other account). */
    static void openChatWithAlex() throws Exception {
        openApp("messages");
        // The contact list is null until the server sends it, and the chat needs Alex listed as
        // online.
        assertTrue(host.tickUntil(() -> ClientPhoneState.contacts != null
                && ClientPhoneState.contacts.stream().anyMatch(c -> c.name().equals("Alex") && c.online()), 2000));
        host.tick();
        UiKit.ScrollList contacts = widgets(UiKit.ScrollList.class).getFirst();
        // Twenty pixels in and ten down lands on the first row.
        click(contacts.getX() + 20, contacts.getY() + 10);
        assertEquals(Conv.direct(alex.getUUID()), assertInstanceOf(ChatApp.class, ((PhoneScreen) screen()).current()).conv());
    }

    @Test
    void theBankAppPaysWhatItsFormSays() throws Exception {
        // steveBefore is Steve's balance after the grant of 100; the payment below then takes 30
        // from it.
        long alexBefore = balance(alex), steveBefore = give(host, steve, steve, 100);
        assertInstanceOf(BankApp.class, openApp("bank"));
        // Waits for the client to show the grant, so the form is not filled before the account
        // data has come.
        assertTrue(host.tickUntil(() -> ClientPhoneState.balance == steveBefore
                && ClientPhoneState.history.stream().anyMatch(tx -> tx.type().equals("ADMIN") && tx.amount() == 100), 2000));

        // Tab completes the name to the first suggestion.
        type("to", "Al");
        // "Al" becomes "Alex", the only account that starts with it.
        key(TAB);
        type("amount", "30");
        key(ENTER);
        assertTrue(host.tickUntil(() -> "smartphone.bank.sent".equals(ClientPhoneState.statusKey), 2000));
        assertEquals(steveBefore - 30, balance(steve));
        assertEquals(alexBefore + 30, balance(alex));
        assertEquals(steveBefore - 30, ClientPhoneState.balance);
        // The amount is cleared and the recipient kept for the next payment.
        assertEquals("", input("amount").getValue());
        assertEquals("Alex", input("to").getValue());
    }

    @Test
    void theBankFormsRefuseIncompleteInputWithoutAskingTheServer() throws Exception {
        openApp("bank");
        long before = balance(steve);
        type("to", "Alex");
        key(ENTER);
        // The status is set at once, with no tick, which shows the form was checked on the client.
        assertEquals("smartphone.bank.error.form", ClientPhoneState.statusKey);
        assertFalse(ClientPhoneState.statusOk);

        // The standing orders tab: an order runs every 1 to 30 days.
        UiKit.Segmented tabs = widgets(UiKit.Segmented.class).getFirst();
        // 5/6 of the width is the middle of the last of three equal tabs.
        click(tabs.getX() + tabs.getWidth() * 5 / 6.0, tabs.getY() + 8);
        type("ord_to", "Alex");
        type("ord_amount", "5");
        // 45 days lies outside the allowed 1 to 30.
        type("ord_days", "45");
        key(ENTER);
        assertEquals("smartphone.bank.error.interval", ClientPhoneState.statusKey);

        // Nothing went to the server: no answer replaced the status, nothing was booked.
        host.tickUntil(() -> false, 20);
        assertEquals("smartphone.bank.error.interval", ClientPhoneState.statusKey);
        assertEquals("0", query("SELECT COUNT(*) FROM standing_orders WHERE payer = ?", steve.getUUID()));
        assertEquals(before, balance(steve));

        // Escape first only leaves the focused field; the phone stays on the bank.
        key(ESCAPE);
        assertFalse(input("ord_days").isFocused());
        assertInstanceOf(BankApp.class, assertInstanceOf(PhoneScreen.class, screen()).current());
    }

    @Test
    void theCalculatorTakesEnterBackspaceAndDeleteFromTheKeyboard() throws Exception {
        PhoneScreen phone = openPhone();
        // A scroll of -1 turns the home screen to its next page.
        phone.mouseScrolled(phone.phoneX() + 20, phone.phoneY() + 60, 0, -1); // swipe to the second page
        tap(appTile("calculator"));
        CalculatorApp calculator = assertInstanceOf(CalculatorApp.class, phone.current());
        "12".codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
        // "12" loses its last digit and reads "1"; adding "+5" gives 1+5, which Enter turns into
        // 6.
        key(BACKSPACE);
        "+5".codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
        key(ENTER);
        assertEquals("6", field(CalculatorApp.class, "display").get(calculator));
        // Delete clears the display back to "0".
        key(DELETE);
        assertEquals("0", field(CalculatorApp.class, "display").get(calculator));
    }

    @Test
    void theMessagesAppListsContactsAndSendsWhatIsTyped() throws Exception {
        openChatWithAlex();
        type("msg", "hello there");
        key(ENTER);
        // Alex has no client, so what the server sent him is read from his connection's payloads.
        assertTrue(host.tickUntil(() -> alex.connection.payloads().stream().anyMatch(p ->
                p instanceof S2C.NewMessage m && m.body().equals("hello there") && m.fromName().equals("Steve")), 2000));
    }

    @Test
    void anOpenedChatTakesTypingInItsMessageField() throws Exception {
        openChatWithAlex();
        // Once its thread has come, the chat gives its input field the focus: typing needs no tap.
        assertTrue(host.tickUntil(() -> input("msg").isFocused(), 200));
        "on my way".codePoints().forEach(c -> screen().charTyped(new CharacterEvent(c, 0)));
        assertEquals("on my way", input("msg").getValue());
    }

    @Test
    void aMessageBannerOnTheOpenPhoneOpensItsChat() throws Exception {
        PhoneScreen phone = openPhone();
        // The count before the message, as earlier tests may have left messages unread.
        int unread = ClientPhoneState.unread;
        host.send(alex, new C2S.SendMessage(Conv.direct(steve.getUUID()), "ping", 0L));
        assertTrue(host.tickUntil(() -> noted("ping"), 2000));
        assertNotNull(field(PhoneScreen.class, "banner").get(phone));
        assertEquals(unread + 1, ClientPhoneState.unread);

        // Twenty pixels below the phone's top edge, centred, where the banner sits.
        click(phone.phoneX() + phone.phoneW() / 2.0, phone.phoneY() + 20);
        assertEquals(Conv.direct(alex.getUUID()), assertInstanceOf(ChatApp.class, phone.current()).conv());
        assertNull(field(PhoneScreen.class, "banner").get(phone));
    }

    /** Taps the camera tile and ticks until the viewfinder has taken over from the phone. */
    static void enterCamera() throws Exception {
        openApp("camera");
        // The viewfinder replaces the phone, so no screen is open while the camera is active.
        assertTrue(host.tickUntil(() -> CameraMode.active() && screen() == null, 100));
    }

    /**
     * Clicks the shutter until it starts: it ignores the first 300 ms in the camera. The stand-in applies
     * no injection mixins, so the test calls {@code CameraMode.shutter()} as MouseHandlerMixin does on a click.
     */
    static void shutter() {
        // The shutter is pressed again each tick until a capture or recording has started, for up
        // to 5000 ticks.
        assertTrue(host.tickUntil(() -> {
            boolean started = CameraCapture.busy() || VideoRecorder.recording();
            if (!started) CameraMode.shutter();
            return started;
        }, 5000));
    }

    @Test
    void aCameraPhotoLandsInTheGalleryAndTheOpenKeyReturnsToThePhotos() throws Exception {
        enterCamera();
        shutter();
        // The photo id is 0 until the server has stored the photo and answered.
        assertTrue(host.tickUntil(() -> ClientPhoneState.justTakenPhoto != 0, 2000));
        assertEquals(String.valueOf(ClientPhoneState.justTakenPhoto), query("SELECT MAX(id) FROM photos WHERE owner = ?", steve.getUUID()));
        // A copy is also kept in the game directory's screenshots folder.
        try (Stream<Path> saved = Files.list(dir.resolve("screenshots/smartphone"))) {
            assertTrue(saved.anyMatch(p -> p.getFileName().toString().startsWith("photo-")));
        }
        // The camera stays up for the next shot, until the open key leaves it for the phone's photos.
        assertTrue(CameraMode.active());
        // The open key's state is set directly and held for one tick so the camera sees it down.
        PhoneKeys.OPEN.setDown(true);
        host.tick();
        PhoneKeys.OPEN.setDown(false);
        assertFalse(CameraMode.active());
        assertInstanceOf(PhotosApp.class, assertInstanceOf(PhoneScreen.class, screen()).current());
    }

    @Test
    void aCameraVideoIsStoredOnTheServerAndKeptLocally() throws Exception {
        enterCamera();
        // Right switches the camera from photo to video.
        press(RIGHT);
        assertTrue(CameraMode.videoMode());
        shutter();
        // Ten frames a second are grabbed; a video needs at least three.
        assertTrue(host.tickUntil(() -> VideoRecorder.seconds() > 0.5f, 5000));
        // A second shutter press stops the recording.
        CameraMode.shutter();
        assertFalse(VideoRecorder.recording());

        assertTrue(host.tickUntil(() -> ClientPhoneState.justRecordedVideo != 0, 5000));
        long id = ClientPhoneState.justRecordedVideo;
        assertTrue(Integer.parseInt(query("SELECT frames FROM videos WHERE id = " + id + " AND owner = ?", steve.getUUID())) >= 3);
        // The cached video keeps the width it was recorded at.
        assertEquals(VideoRecorder.WIDTH, VideoCache.get(id).width);
        assertTrue(noted("smartphone.camera.video_saved"));
        try (Stream<Path> saved = Files.list(dir.resolve("screenshots/smartphone"))) {
            assertTrue(saved.anyMatch(p -> p.getFileName().toString().endsWith(".mp4")));
        }
    }

    @Test
    void anAtmScreensWithdrawButtonPaysOutAndClosingItClosesTheMenu() throws Exception {
        long before = give(host, steve, steve, 50);
        BlockPos pos = new BlockPos(2, 0, 0);
        // Flag 3 notifies neighbours and sends the change to clients.
        steve.level().setBlock(pos, ModBlocks.ATM.defaultBlockState(), 3);
        useBlock(host, steve, pos, Direction.WEST);
        assertTrue(host.tickUntil(() -> screen() instanceof AtmScreen, 20));

        // The first button of the first row withdraws one item of the first currency.
        CurrencyEntry first = CurrencyEntry.fromConfig().getFirst();
        int held = count(steve, first.item());
        tap(widgets(Button.class).getFirst());
        assertTrue(host.tickUntil(() -> count(steve, first.item()) == held + 1, 2000));
        // Withdrawing one item takes that currency's value off the balance.
        assertTrue(host.tickUntil(() -> balance(steve) == before - first.value(), 2000));

        key(ESCAPE);
        assertNull(screen());
        // Closing the screen also has the server close the ATM menu, leaving the player's
        // inventory menu.
        assertTrue(host.tickUntil(() -> steve.containerMenu == steve.inventoryMenu, 20));
    }

    @Test
    void aStorageHubsScreenShowsTheLinkedChestsContentsOnceOpened() {
        BlockPos hub = new BlockPos(-2, 0, 0), chest = new BlockPos(-3, 0, 0);
        steve.level().setBlock(hub, ModBlocks.STORAGE_HUB.defaultBlockState(), 3);
        steve.level().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        ((Container) steve.level().getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 10));
        ((StorageHubBlockEntity) steve.level().getBlockEntity(hub)).link(chest);
        useBlock(host, steve, hub, Direction.EAST);
        assertTrue(host.tickUntil(() -> screen() instanceof StorageScreen, 20));
        StorageMenu menu = assertInstanceOf(StorageMenu.class, Minecraft.getInstance().player.containerMenu);
        // The entries arrive from the server after the screen opens, so the list starts empty.
        assertTrue(host.tickUntil(() -> !menu.entries.isEmpty(), 20));
        assertEquals(10, menu.entries.getFirst().count());
    }

    @Test
    void aCctvCameraWatchedFromTheAppReplaysSavesAClipExportsAnMp4AndReturnsToThePhone() throws Exception {
        // Far from everyone, so the camera records only once Alex comes by to be filmed.
        BlockPos pos = new BlockPos(0, 1, 60);
        alex.getInventory().setItem(1, new ItemStack(ModBlocks.CCTV_ITEM));
        alex.getInventory().setSelectedSlot(1);
        // Alex places the camera from slot 1 onto the block at pos, then goes back to the phone in
        // slot 0.
        useBlock(host, alex, pos, Direction.UP);
        alex.getInventory().setSelectedSlot(0);
        // The camera counts as placed once its row exists in the database.
        assertTrue(host.tickUntil(() -> "1".equals(query("SELECT COUNT(*) FROM cctv_cameras WHERE dim = ?", "minecraft:overworld")), 2000));

        PhoneScreen phone = openPhone();
        phone.mouseScrolled(phone.phoneX() + 20, phone.phoneY() + 60, 0, -1); // swipe to the second page
        tap(appTile("cctv"));
        assertInstanceOf(CctvApp.class, phone.current());
        assertTrue(host.tickUntil(() -> ClientPhoneState.cctvCameras != null && !ClientPhoneState.cctvCameras.isEmpty(), 2000));
        host.tick();
        // 2.5 blocks in front of the camera, in its view while it records.
        alex.teleportTo(alex.level(), 0.5, 1, 57.5, Set.of(), 0, 0, false);
        UiKit.ScrollList cameras = widgets(UiKit.ScrollList.class).getFirst();
        click(cameras.getX() + 20, cameras.getY() + 10);
        assertTrue(host.tickUntil(() -> screen() instanceof CctvScreen && pos.equals(CctvView.pos()), 2000));
        // Twelve ticks of Alex on camera, so the replay has something to show.
        host.tickUntil(() -> false, 12);
        press(KEY_R);
        assertTrue(host.tickUntil(CctvReplay::active, 2000));
        // The replay holds at least one entity, Alex.
        assertTrue(CctvReplay.entities().iterator().hasNext());
        press(KEY_C);
        assertTrue(noted("smartphone.cctv.clip_saved"));
        assertEquals(pos, CctvClips.list().getFirst().pos());

        // The export is the replay row's rightmost button; where it lies follows the labels' widths.
        int row = screen().height - 14 - 32 + 7;
        // Sweeping leftwards in 2-pixel steps from beyond the right edge, the first button hit is
        // the rightmost one, the export.
        for (int x = screen().width * 2; x > 0 && !CctvMp4.recording(); x -= 2) click(x, row);
        assertTrue(CctvMp4.recording());
        assertTrue(host.tickUntil(() -> noted("smartphone.cctv.mp4_saved"), 5000));
        try (Stream<Path> videos = Files.list(CctvClips.dir().resolve("videos"))) {
            assertTrue(videos.anyMatch(p -> p.toString().endsWith(".mp4")));
        }

        // Escape leaves the replay, then the view, and the phone comes back.
        press(ESCAPE);
        assertFalse(CctvReplay.active());
        press(ESCAPE);
        assertFalse(CctvView.active());
        assertTrue(host.tickUntil(() -> screen() instanceof PhoneScreen, 2000));
        // Leaving the view also ended Steve's viewing session on the server.
        assertNull(CctvService.session(steve));
    }
}
