/*
 * Tests the photo and video jobs on a host whose config allows two photos and one video per
 * player. Each action goes through Jobs.send, which settles the host, and the test then reads the
 * newest GalleryData, PhotoData, VideoData or NewMessage the player received, or counts the
 * player's rows in the photos and videos tables. Uploads have per-player cooldowns, so the tests
 * use new players or reconnect between uploads. Test media is made here: plain JPEG or PNG images
 * from ImageIO, and videos packed into the mod's container by video().
 */
package nl.zendelia;

import static nl.zendelia.Jobs.last;
import static nl.zendelia.Jobs.query;
import static nl.zendelia.Jobs.send;
import static nl.zendelia.Jobs.settle;
import static nl.zendelia.Jobs.startWithConfig;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModItems;
import standin.Host;

/** The photo and video jobs: upload, gallery, request, delete, limits, refusals and sharing into a chat. */
class MediaTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Small limits keep the limit tests short.
        host = startWithConfig(dir, "{\"maxPhotosPerPlayer\": 2, \"maxVideosPerPlayer\": 1}");
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** Joins a player with a phone and waits until their account exists. */
    static ServerPlayer phoneUser(String name) {
        ServerPlayer player = host.join(name, true);
        player.getInventory().add(new ItemStack(ModItems.SMARTPHONE));
        // settle drains the database thread between ticks, so the account write from the join has
        // finished when this returns.
        settle(host);
        return player;
    }

    /** Leaves and joins again with a phone; reconnecting clears the player's upload cooldowns. */
    static ServerPlayer reconnect(ServerPlayer player) {
        host.leave(player);
        // The player is joined again under the same name, and callers must use the returned player
        // from then on.
        return phoneUser(player.getName().getString());
    }

    /** A JPEG of the given size, as the phone's camera makes. */
    static byte[] jpeg(int width, int height) {
        return image(width, height, "jpg");
    }

    static byte[] image(int width, int height, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The image is blank and RGB without alpha, which the JPEG writer can encode.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A video in the mod's container: "SPV1", width, height, fps, frame count, then length-prefixed frames (big-endian). */
    static byte[] video(int width, int height, int fps, byte[]... frames) {
        // The header is five 4-byte ints, 20 bytes, and each frame adds a 4-byte length. Two
        // frames of 100 bytes give 20 + 104 + 104 = 228 bytes.
        ByteBuffer b = ByteBuffer.allocate(20 + Arrays.stream(frames).mapToInt(f -> 4 + f.length).sum());
        // ByteBuffer writes big-endian by default, which gives the byte order the container
        // expects.
        b.putInt(0x53505631).putInt(width).putInt(height).putInt(fps).putInt(frames.length);
        for (byte[] frame : frames) {
            b.putInt(frame.length).put(frame);
        }
        return b.array();
    }

    /** How many rows of a media table ("photos" or "videos") the player owns. */
    static int rows(String table, ServerPlayer owner) {
        // The table name is spliced into the SQL and only ever receives the test constants
        // "photos" and "videos".
        return Integer.parseInt(query("SELECT COUNT(*) FROM " + table + " WHERE owner = ?", owner.getUUID()));
    }

    /** Uploads a photo and returns its id from the gallery update that follows. */
    static long upload(ServerPlayer player, byte[] photo) {
        send(host, player, new C2S.PhotoUpload(photo));
        // The newest gallery page names the new photo in justTaken.
        return last(player, S2C.GalleryData.class).justTaken();
    }

    @Test
    void aPhotoIsStoredListedAndSentBack() {
        ServerPlayer ada = phoneUser("Ada");
        byte[] photo = jpeg(32, 24);
        long id = upload(ada, photo);
        assertTrue(id > 0);
        assertEquals(List.of(id), last(ada, S2C.GalleryData.class).photos());

        // Photo ids are positive, so Gallery(0) deletes nothing and only asks for the list.
        send(host, ada, new C2S.Gallery(0));
        assertEquals(List.of(id), last(ada, S2C.GalleryData.class).photos());
        // justTaken is 0 on a page that does not follow an upload.
        assertEquals(0, last(ada, S2C.GalleryData.class).justTaken());

        send(host, ada, new C2S.PhotoRequest(id));
        S2C.PhotoData data = last(ada, S2C.PhotoData.class);
        assertEquals(id, data.id());
        // The stored bytes come back exactly as they were uploaded.
        assertArrayEquals(photo, data.jpeg());
    }

    @Test
    void malformedPhotosAreRefused() {
        byte[] corrupt = jpeg(32, 24);
        // Only the first two bytes are kept and the rest becomes 7, so the data starts like a JPEG
        // but cannot be decoded.
        Arrays.fill(corrupt, 2, corrupt.length, (byte) 7);
        // The three cases are a PNG, the damaged JPEG and a well-formed JPEG of 400 by 10 pixels.
        byte[][] bad = {image(32, 24, "png"), corrupt, jpeg(400, 10)};
        // A refused upload still uses the cooldown, so each one comes from a new player.
        for (int i = 0; i < bad.length; i++) {
            ServerPlayer p = phoneUser("Bad" + i);
            send(host, p, new C2S.PhotoUpload(bad[i]));
            assertEquals(0, rows("photos", p), "case " + i);
        }
    }

    @Test
    void theGalleryKeepsTheNewestPhotosUpToTheLimitAndUploadsAreRateLimited() {
        ServerPlayer bea = phoneUser("Bea");
        long first = upload(bea, jpeg(16, 16));
        // This second upload comes straight after the first, so the cooldown drops it.
        send(host, bea, new C2S.PhotoUpload(jpeg(16, 16)));
        assertEquals(1, rows("photos", bea), "the cooldown drops an upload straight after another");

        bea = reconnect(bea);
        long second = upload(bea, jpeg(16, 16));
        bea = reconnect(bea);
        long third = upload(bea, jpeg(16, 16));
        // maxPhotosPerPlayer is 2: the oldest goes.
        assertEquals(List.of(third, second), last(bea, S2C.GalleryData.class).photos());
        send(host, bea, new C2S.PhotoRequest(first));
        // The removed photo's data is never sent.
        assertNull(last(bea, S2C.PhotoData.class));
    }

    @Test
    void onlyTheOwnerDeletesAPhoto() {
        ServerPlayer cal = phoneUser("Cal");
        ServerPlayer dee = phoneUser("Dee");
        long id = upload(cal, jpeg(16, 16));

        // A gallery request with someone else's photo id deletes nothing.
        send(host, dee, new C2S.Gallery(id));
        assertEquals(1, rows("photos", cal));
        send(host, cal, new C2S.Gallery(id));
        assertTrue(last(cal, S2C.GalleryData.class).photos().isEmpty());
    }

    @Test
    void aPhotoSentInAChatOpensForTheRecipientOnlyAndOnlyItsOwnerSendsIt() {
        ServerPlayer eve = phoneUser("Eve");
        ServerPlayer fin = phoneUser("Fin");
        ServerPlayer gil = phoneUser("Gil");
        long id = upload(eve, jpeg(16, 16));

        // The message has empty text and only the photo attached.
        send(host, eve, new C2S.SendMessage(Conv.direct(fin.getUUID()), "", id));
        assertTrue(last(fin, S2C.NewMessage.class).photo());
        send(host, fin, new C2S.PhotoRequest(id));
        assertNotNull(last(fin, S2C.PhotoData.class));
        // A player outside the chat gets no data for the photo.
        send(host, gil, new C2S.PhotoRequest(id));
        assertNull(last(gil, S2C.PhotoData.class));

        // Attaching someone else's photo drops the whole message.
        send(host, gil, new C2S.SendMessage(Conv.direct(eve.getUUID()), "look", id));
        assertNull(last(eve, S2C.NewMessage.class));
    }

    @Test
    void aVideoIsStoredListedAndSentBackWithItsThumbnail() {
        ServerPlayer hal = phoneUser("Hal");
        byte[] first = jpeg(32, 16);
        // Two frames at 10 fps. The gallery entry holds the id, the frame count 2 and the fps 10.
        byte[] video = video(32, 16, 10, first, jpeg(32, 16));
        send(host, hal, new C2S.VideoUpload(video));
        S2C.GalleryData gallery = last(hal, S2C.GalleryData.class);
        long id = gallery.justRecorded();
        assertEquals(List.of(new S2C.VideoEntry(id, 2, 10)), gallery.videos());

        send(host, hal, new C2S.VideoRequest(id, true));
        // A thumbnail request returns the first frame's JPEG bytes unchanged.
        assertArrayEquals(first, last(hal, S2C.VideoData.class).data());
        send(host, hal, new C2S.VideoRequest(id, false));
        // A full request returns the whole container exactly as it was uploaded.
        assertArrayEquals(video, last(hal, S2C.VideoData.class).data());
    }

    @Test
    void malformedVideosAreRefused() {
        byte[] frame = jpeg(32, 16);
        byte[] badMagic = video(32, 16, 10, frame);
        // The fourth magic byte is overwritten, so the header no longer matches.
        badMagic[3] = '2';
        // copyOf pads with a zero, so one extra byte follows the only frame.
        byte[] trailing = Arrays.copyOf(video(32, 16, 10, frame), 20 + 4 + frame.length + 1);
        byte[] notJpeg = video(32, 16, 10, image(32, 16, "png"));
        // The last two cases are a header width of 48 that does not fit the 32-pixel-wide frame,
        // and an fps of 0.
        byte[][] bad = {badMagic, trailing, notJpeg, video(48, 16, 10, frame), video(32, 16, 0, frame)};
        // The upload cooldown is five seconds, so each case comes from a new player.
        for (int i = 0; i < bad.length; i++) {
            ServerPlayer p = phoneUser("Vid" + i);
            send(host, p, new C2S.VideoUpload(bad[i]));
            S2C.GalleryData gallery = last(p, S2C.GalleryData.class);
            // A refused upload still gets a gallery page, but it names no new video.
            assertEquals(0, gallery.justRecorded(), "case " + i);
            assertTrue(gallery.videos().isEmpty(), "case " + i);
        }
    }

    @Test
    void theNewestVideoStaysWithinTheLimitAndOnlyItsOwnerDeletesIt() {
        ServerPlayer ivy = phoneUser("Ivy");
        ServerPlayer kim = phoneUser("Kim");
        send(host, ivy, new C2S.VideoUpload(video(16, 16, 5, jpeg(16, 16))));
        // Reconnecting clears the upload cooldown, so the second video is accepted.
        ivy = reconnect(ivy);
        send(host, ivy, new C2S.VideoUpload(video(16, 16, 5, jpeg(16, 16))));
        long id = last(ivy, S2C.GalleryData.class).justRecorded();
        // maxVideosPerPlayer is 1: the older video goes.
        assertEquals(List.of(new S2C.VideoEntry(id, 1, 5)), last(ivy, S2C.GalleryData.class).videos());

        send(host, kim, new C2S.VideoDelete(id));
        assertEquals(1, rows("videos", ivy));
        send(host, ivy, new C2S.VideoDelete(id));
        assertTrue(last(ivy, S2C.GalleryData.class).videos().isEmpty());
    }

    @Test
    void aSharedVideoOpensForTheRecipientAndOnlyItsOwnerSharesIt() {
        ServerPlayer jon = phoneUser("Jon");
        ServerPlayer lea = phoneUser("Lea");
        send(host, jon, new C2S.VideoUpload(video(16, 16, 5, jpeg(16, 16))));
        long id = last(jon, S2C.GalleryData.class).justRecorded();

        // The thumbnail and the full data have separate request cooldowns, so one of each is asked here.
        send(host, lea, new C2S.VideoRequest(id, true));
        // Before the video is shared, the other player gets no data for it.
        assertNull(last(lea, S2C.VideoData.class));
        send(host, lea, new C2S.ShareVideo(Conv.direct(jon.getUUID()), id));
        // Sharing a video one does not own sends no message at all.
        assertNull(last(jon, S2C.NewMessage.class));

        send(host, jon, new C2S.ShareVideo(Conv.direct(lea.getUUID()), id));
        assertNotNull(last(lea, S2C.NewMessage.class));
        // Once the video is shared, the recipient may fetch its full data.
        send(host, lea, new C2S.VideoRequest(id, false));
        assertEquals(id, last(lea, S2C.VideoData.class).id());
    }
}
