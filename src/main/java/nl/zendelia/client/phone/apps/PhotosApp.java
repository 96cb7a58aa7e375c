/*
 * Shows the player's videos and photos as rows of square thumbnails, taken from the lists in
 * ClientPhoneState. The first build sends a single gallery request, and onUpdate rebuilds the
 * screen when gallery or photo updates arrive. In the openNewest variant, a gallery update jumps
 * straight to the viewer for a just-recorded video or just-taken photo. There are three modes: the
 * normal gallery, a photo picker (consumer constructor) and a video picker (pickVideo). A tap
 * opens a viewer, or in either picker mode goes back and passes the tapped id to the consumer.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** Gallery: the player's videos and photos in a 3-column grid; tap opens the full-screen viewer. */
public class PhotosApp extends PhoneApp {

    /**
     * Both row kinds use this to slice the lists into rows and to work out the cell width.
     */
    private static final int COLUMNS = 3;

    /** Open the newest photo or video as soon as the gallery update arrives. */
    private final boolean openNewest;
    /** When set, the gallery is a picker: tapping a photo hands its id here instead of opening it. */
    private final java.util.function.LongConsumer picker;
    /** The video picker variant of the gallery — shows only videos and hands the tapped id back. */
    private boolean pickVideos;
    /**
     * build runs again on every phone.refresh(), so this flag keeps the gallery request to one per
     * app instance.
     */
    private boolean requested;

    /**
     * The app is built through the picker constructor, so picker is non-null too, and pickVideos
     * must be checked before picker wherever the two differ.
     */
    public static PhotosApp pickVideo(java.util.function.LongConsumer picker) {
        PhotosApp app = new PhotosApp(picker);
        app.pickVideos = true;
        return app;
    }

    public PhotosApp(boolean openNewest) {
        this.openNewest = openNewest;
        this.picker = null;
    }

    public PhotosApp(java.util.function.LongConsumer picker) {
        this.openNewest = false;
        this.picker = picker;
    }

    @Override
    public String id() {
        return "photos";
    }

    @Override
    protected void build(LinearLayout col) {
        // pickVideos is tested first because a video picker also has a non-null picker.
        header(col, Component.translatable(pickVideos ? "smartphone.videos.pick"
                : picker != null ? "smartphone.photos.pick" : "smartphone.app.photos"),
                new UiKit.Button(40, 14, Component.translatable("smartphone.app.camera"), UiKit.Style.TINTED, UiKit.BLUE,
                        () -> phone.open(new CameraApp())));

        if (!requested) {
            requested = true;
            // The grid is built from whatever is already cached; the reply arrives later as a
            // GALLERY update, which triggers a rebuild.
            ClientPlayNetworking.send(new C2S.Gallery(0));
        }

        UiKit.ScrollList list = list("grid", 2, true);
        col.addChild(list);

        List<UiKit.Row> rows = new ArrayList<>();
        List<S2C.VideoEntry> videos = ClientPhoneState.videos;

        // Videos section: a section header, then the same thumbnail grid language.
        if (picker == null || pickVideos) {
            // The plain photo picker skips this block, so it never lists videos.
            if (!videos.isEmpty()) {
                if (!pickVideos) rows.add(UiKit.headerRow(Component.translatable("smartphone.videos.title")));
                // Each row takes a sublist of up to three entries; for example, 7 videos give the
                // ranges 0–3, 3–6 and 6–7, so the last row holds one cell.
                for (int i = 0; i < videos.size(); i += COLUMNS)
                    rows.add(videoRow(videos.subList(i, Math.min(videos.size(), i + COLUMNS))));
            } else if (pickVideos) {
                // Only the video picker shows an empty-videos message; the normal gallery simply
                // omits the section.
                rows.add(UiKit.textRow(Component.translatable("smartphone.videos.empty"), UiKit.TEXT_2));
            }
        }

        if (!pickVideos) {
        List<Long> photos = ClientPhoneState.photos;
        // The Photos header appears only when a videos section sits above it, and never in the
        // photo picker.
        if (!videos.isEmpty() && picker == null && !photos.isEmpty())
            rows.add(UiKit.headerRow(Component.translatable("smartphone.photos.title")));
        if (photos.isEmpty())
            rows.add(UiKit.textRow(Component.translatable("smartphone.photos.empty"), UiKit.TEXT_2));
        for (int i = 0; i < photos.size(); i += COLUMNS)
            rows.add(gridRow(photos.subList(i, Math.min(photos.size(), i + COLUMNS))));
        }

        list.rows(rows);
    }

    private UiKit.Row videoRow(List<S2C.VideoEntry> vids) {
        return new UiKit.Row() {
            private int cell(int width) {
                // Cell width is what remains after the two 2-pixel gaps, divided by three; for
                // example, a width of 100 gives (100 - 4) / 3 = 32.
                return (width - (COLUMNS - 1) * 2) / COLUMNS;
            }

            @Override
            public int height(int width) {
                return cell(width);
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width, boolean hovered, int mx, int my) {
                int c = cell(width);
                for (int i = 0; i < vids.size(); i++) {
                    S2C.VideoEntry v = vids.get(i);
                    int px = x + i * (c + 2);
                    nl.zendelia.client.VideoCache.Thumb t = nl.zendelia.client.VideoCache.thumb(v.id());
                    // A placeholder square is drawn until VideoCache has a thumbnail for this id.
                    if (t == null) {
                        g.fill(px, y, px + c, y + c, UiKit.SURFACE_2);
                    } else {
                        // Takes a centered square from the texture; a 160×90 thumbnail gives side
                        // 90 and u offset 35, and fills the whole cell.
                        int side = Math.min(t.width(), t.height());
                        g.blit(RenderPipelines.GUI_TEXTURED, t.texture(), px, y, (t.width() - side) / 2f,
                                (t.height() - side) / 2f, c, c, side, side, t.width(), t.height());
                    }
                    UiKit.circle(g, px + c / 2, y + c / 2, 7, 0x99000000);
                    UiKit.playIcon(g, px + c / 2 + 1, y + c / 2, 8, 0xFFFFFFFF);
                    // Printed as m:ss, e.g. 75 s shows 1:15.
                    int secs = Math.round(v.seconds());
                    String len = String.format(java.util.Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
                    // The length is drawn right-aligned, 3 px from the cell's right edge and 10 px
                    // above its bottom, with a shadow.
                    g.text(UiKit.font(), len, px + c - UiKit.font().width(len) - 3, y + c - 10, 0xFFFFFFFF, true);
                    // mx is relative to the row, so px - x is the cell's left edge and only the
                    // cell under the cursor is highlighted.
                    if (hovered && mx >= px - x && mx < px - x + c)
                        g.fill(px, y, px + c, y + c, 0x33FFFFFF);
                }
            }

            @Override
            public boolean clickable() {
                return true;
            }

            @Override
            public void click(int mx, int my, int width) {
                // The stride is cell plus gap; with c = 32, mx = 40 gives index 1, and a click in
                // a gap counts for the cell to its left. Indexes past a short last row are
                // ignored.
                int i = mx / (cell(width) + 2);
                if (i >= 0 && i < vids.size()) {
                    long id = vids.get(i).id();
                    if (picker != null) {
                        // The gallery is popped first, so the consumer runs with the calling
                        // screen back on top.
                        phone.back();
                        picker.accept(id);
                    } else {
                        phone.open(new VideoPlayerApp(id, true));
                    }
                }
            }
        };
    }

    /** One grid row: up to {@link #COLUMNS} square photos, drawn cropped-to-center (cover). */
    private UiKit.Row gridRow(List<Long> ids) {
        return new UiKit.Row() {
            private int cell(int width) {
                return (width - (COLUMNS - 1) * 2) / COLUMNS;
            }

            @Override
            public int height(int width) {
                return cell(width);
            }

            @Override
            public void draw(GuiGraphicsExtractor g, int x, int y, int width, boolean hovered, int mx, int my) {
                int c = cell(width);
                for (int i = 0; i < ids.size(); i++) {
                    int px = x + i * (c + 2);
                    nl.zendelia.client.PhotoCache.Photo p = nl.zendelia.client.PhotoCache.get(ids.get(i));
                    // Shows a placeholder until PhotoCache has this photo.
                    if (p == null) {
                        g.fill(px, y, px + c, y + c, UiKit.SURFACE_2);
                    } else {
                        int side = Math.min(p.width(), p.height());
                        g.blit(RenderPipelines.GUI_TEXTURED, p.texture(), px, y,
                                (p.width() - side) / 2f, (p.height() - side) / 2f, c, c, side, side, p.width(), p.height());
                    }
                    if (hovered && mx >= px - x && mx < px - x + c)
                        g.fill(px, y, px + c, y + c, 0x33FFFFFF);
                }
            }

            @Override
            public boolean clickable() {
                return true;
            }

            @Override
            public void click(int mx, int my, int width) {
                // Uses the same stride arithmetic as the video rows; a click past the last photo
                // of a short row does nothing.
                int i = mx / (cell(width) + 2);
                if (i < 0 || i >= ids.size()) return;
                long id = ids.get(i);
                if (picker != null) {
                    phone.back();
                    picker.accept(id);
                } else {
                    phone.open(new PhotoViewerApp(id, true));
                }
            }
        };
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        if (update == PhoneScreen.Update.GALLERY) {
            // A fresh video takes priority over a fresh photo, and each flag is reset to 0 so it
            // opens only once.
            if (openNewest && ClientPhoneState.justRecordedVideo > 0) {
                long v = ClientPhoneState.justRecordedVideo;
                ClientPhoneState.justRecordedVideo = 0;
                phone.open(new VideoPlayerApp(v, true));
                // No refresh here, because the screen has been replaced by the player.
                return;
            }
            long fresh = ClientPhoneState.justTakenPhoto;
            if (openNewest && fresh > 0) {
                ClientPhoneState.justTakenPhoto = 0;
                phone.open(new PhotoViewerApp(fresh, true));
            } else {
                // A plain gallery update, or any update in the non-openNewest variants, rebuilds
                // the grid from the new lists.
                phone.refresh();
            }
        } else if (update == PhoneScreen.Update.PHOTO) {
            phone.refresh();
        }
    }
}
