/*
 * Draws a top-down terrain map into a 128x128 dynamic texture and overlays markers for waypoints,
 * SOS alerts, other players and the local player. Terrain is sampled incrementally, 32 rows per
 * render, so one full pass takes four renders. Each pass is anchored to the player's block
 * position captured when it starts. Markers are projected against the centre of the last completed
 * pass, so they stay aligned with the picture currently on screen. Each texel spans zoom blocks on
 * both axes.
 */
package nl.zendelia.client.phone;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.S2C;

/** Map view sampled from the client's loaded chunks, with waypoint, alert and player markers. */
public class MapWidget extends AbstractWidget {
    /**
     * Texel 64 (RES/2) in each axis corresponds to the pass centre block.
     */
    private static final int RES = 128;
    private static final int ROWS_PER_FRAME = 32;
    /**
     * Opaque colour for texels whose chunk is unloaded, whose column has no surface, or whose
     * block has MapColor.NONE.
     */
    private static final int UNLOADED = 0xFF14141A;
    private static final Identifier TEXTURE_ID = ZendeLia.id("dynamic/phone_map");

    /**
     * Registered under TEXTURE_ID in the constructor and released again by dispose.
     */
    private final DynamicTexture texture = new DynamicTexture(() -> "Smartphone map", RES, RES, true);
    /**
     * Reused for every block lookup in sample and surfaceY. A position set in one call is
     * overwritten by the next call.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private int zoom = 1;
    /**
     * Next texture row to sample. A value of 0 makes the next render capture a fresh pass centre.
     */
    private int nextRow = 0;
    /**
     * Centre of the pass currently being written; the terrain rows use it.
     */
    private int passCenterX;
    private int passCenterZ;
    /**
     * Centre of the last finished pass; the markers use it so they match the terrain that is
     * shown.
     */
    private int shownCenterX;
    private int shownCenterZ;

    public MapWidget(int width, int height) {
        super(0, 0, width, height, Component.empty());
        // Inactive, so the widget does not react to mouse input.
        active = false;
        NativeImage image = texture.getPixels();
        // Starts fully in the unloaded colour, so nothing undefined shows before the first rows
        // are written.
        if (image != null) image.fillRect(0, 0, RES, RES, UNLOADED);
        texture.upload();
        Minecraft.getInstance().getTextureManager().register(TEXTURE_ID, texture);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // Both centres start at the player. Without a player they stay at 0 until the first
            // pass completes.
            passCenterX = shownCenterX = player.getBlockX();
            passCenterZ = shownCenterZ = player.getBlockZ();
        }
    }

    public int zoom() {
        return zoom;
    }

    /** Sets the zoom level (clamped to 1-8) and restarts the terrain sweep. */
    public void zoom(int zoom) {
        // For example, zoom(0) gives 1 and zoom(12) gives 8. Resetting nextRow makes the next
        // render start a new pass.
        this.zoom = Mth.clamp(zoom, 1, 8);
        nextRow = 0;
    }

    /** Updates the widget bounds. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Releases the registered dynamic texture. */
    public void dispose() {
        Minecraft.getInstance().getTextureManager().release(TEXTURE_ID);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Rows are sampled and uploaded before the blit, so this frame already shows them.
        renderRows(mc.level);

        int x = getX();
        int y = getY();
        // Screen pixels per texel, based on width only.
        double scale = width / (double) RES;
        // Crop the texture vertically around its centre to match the widget's aspect ratio.
        int srcH = (int) Math.min(RES, Math.round(height / scale));
        int srcV = (RES - srcH) / 2;
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE_ID, x, y, 0F, srcV, width, height, RES, srcH, RES, RES);
        // The cropped top rows in screen pixels, subtracted from every marker's y.
        double offsetY = srcV * scale;

        // Clips markers and labels to the widget.
        g.enableScissor(x, y, x + width, y + height);

        // Markers are drawn with a dark outline so they stand out against the terrain.
        String dim = mc.level.dimension().identifier().toString();
        for (S2C.WaypointEntry wp : ClientPhoneState.waypoints) {
            if (!wp.dimension().equals(dim)) continue;
            // World offset ÷ zoom gives texels from the centre, +64 gives a texel index, × scale
            // gives pixels. For example, 64 blocks east at zoom 2 gives texel 96.
            int px = x + (int) Math.round(((wp.x() - shownCenterX) / (double) zoom + RES / 2.0) * scale);
            int py = y + (int) Math.round(((wp.z() - shownCenterZ) / (double) zoom + RES / 2.0) * scale - offsetY);
            boolean nav = wp.id() == ClientPhoneState.navigationTarget;
            // Waypoints outside the view are pinned 3 pixels inside the border, so they remain
            // visible.
            px = Mth.clamp(px, x + 3, x + width - 4);
            py = Mth.clamp(py, y + 3, y + height - 4);
            diamond(g, px, py, 4, 0xFF000000);
            diamond(g, px, py, 3, nav ? 0xFFFF9F0A : 0xFF0A84FF);
            label(g, mc, wp.name(), px + 5, py - 3);
        }
        // Incoming SOS pings: a pulsing square around the sender's position.
        long now = System.currentTimeMillis();
        for (ClientPhoneState.Alert alert : ClientPhoneState.alerts) {
            if (!alert.alert().dimension().equals(dim)) continue;
            int px = Mth.clamp(x + (int) Math.round(((alert.alert().x() - shownCenterX) / (double) zoom + RES / 2.0) * scale), x + 3, x + width - 4);
            int py = Mth.clamp(y + (int) Math.round(((alert.alert().z() - shownCenterZ) / (double) zoom + RES / 2.0) * scale - offsetY), y + 3, y + height - 4);
            // The radius steps through 3, 4, 5, 6 every 120 ms, repeating every 480 ms.
            int r = 3 + (int) ((now / 120) % 4);
            g.fill(px - r, py - r, px + r, py + r, 0x66FF453A);
            g.fill(px - 2, py - 2, px + 2, py + 2, 0xFFFF453A);
            label(g, mc, "SOS " + alert.alert().name(), px + 5, py - 3);
        }
        UUID self = mc.player.getUUID();
        for (S2C.PlayerPos pos : ClientPhoneState.positions) {
            // The local player is drawn separately below with a heading line.
            if (pos.uuid().equals(self)) continue;
            int px = x + (int) Math.round(((pos.x() - shownCenterX) / (double) zoom + RES / 2.0) * scale);
            int py = y + (int) Math.round(((pos.z() - shownCenterZ) / (double) zoom + RES / 2.0) * scale - offsetY);
            // Friends are green. Everyone else gets an opaque colour derived from their UUID.
            int color = pos.friend() ? 0xFF30D158 : 0xFF000000 | colorFor(pos);
            // Out-of-view status is decided before clamping, so pinned markers are drawn at 0x99
            // alpha instead of opaque.
            boolean clamped = px < x + 2 || py < y + 2 || px > x + width - 3 || py > y + height - 3;
            px = Mth.clamp(px, x + 2, x + width - 3);
            py = Mth.clamp(py, y + 2, y + height - 3);
            g.fill(px - 3, py - 3, px + 3, py + 3, 0xFF000000);
            g.fill(px - 2, py - 2, px + 2, py + 2, clamped ? (color & 0xFFFFFF) | 0x99000000 : color);
            label(g, mc, (pos.friend() ? "★ " : "") + pos.name(), px + 4, py - 3);
        }
        // Uses the exact double position rather than the block position, truncated rather than
        // rounded.
        int cx = (int) (x + ((mc.player.getX() - shownCenterX) / zoom + RES / 2.0) * scale);
        int cy = (int) (y + ((mc.player.getZ() - shownCenterZ) / zoom + RES / 2.0) * scale - offsetY);
        // In Minecraft, facing is (-sin yaw, cos yaw) in x/z. With +x right and +z down on the
        // map, the dots at distances 2 to 6 run in the facing direction.
        float yaw = (float) Math.toRadians(mc.player.getYRot());
        for (int i = 2; i <= 6; i++) {
            int hx = cx + Math.round(-Mth.sin(yaw) * i);
            int hy = cy + Math.round(Mth.cos(yaw) * i);
            g.fill(hx, hy, hx + 1, hy + 1, 0xFFFFFFFF);
        }
        g.fill(cx - 3, cy - 3, cx + 3, cy + 3, 0xFF000000);
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, 0xFFFFFFFF);
        g.disableScissor();
        // Drawn after the scissor is released, so the rounded corners can cover the map's square
        // edges.
        UiKit.cornerMask(g, x, y, width, height, 8, UiKit.BG);
    }

    /**
     * Row i has half-width r-|i|. For example, r = 3 gives row widths 1, 3, 5, 7, 5, 3, 1.
     */
    private static void diamond(GuiGraphicsExtractor g, int cx, int cy, int r, int color) {
        for (int i = -r; i <= r; i++) {
            int half = r - Math.abs(i);
            g.fill(cx - half, cy + i, cx + half + 1, cy + i + 1, color);
        }
    }

    /**
     * Draws half-size shadowed text. The push and pop keep the scale from affecting later drawing.
     */
    private static void label(GuiGraphicsExtractor g, Minecraft mc, String text, int x, int y) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.5F, 0.5F);
        g.text(mc.font, text, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
    }

    private static int colorFor(S2C.PlayerPos pos) {
        // The low 16 bits of the UUID hash give a hue from 0 to 1, so the same UUID always gets
        // the same colour.
        float hue = (pos.uuid().hashCode() & 0xFFFF) / 65535.0F;
        return Mth.hsvToRgb(hue, 0.75F, 1.0F);
    }

    // Samples a few rows per frame around the centre chosen at the start of the pass; the shown
    // centre used for markers is only updated once a full pass has been written.
    private void renderRows(ClientLevel level) {
        NativeImage image = texture.getPixels();
        if (image == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        // A row index of 0 begins a pass, so the centre is fixed here for all of the pass's rows.
        if (nextRow == 0) {
            passCenterX = player.getBlockX();
            passCenterZ = player.getBlockZ();
        }
        boolean ceiling = level.dimensionType().hasCeiling();
        // Scanning starts two blocks above the player's feet.
        int startY = player.getBlockY() + 2;
        int end = Math.min(RES, nextRow + ROWS_PER_FRAME);
        for (int row = nextRow; row < end; row++) {
            // Row 0 maps to passCenterZ - 64*zoom and row 127 maps to passCenterZ + 63*zoom.
            int wz = passCenterZ + (row - RES / 2) * zoom;
            for (int col = 0; col < RES; col++) {
                int wx = passCenterX + (col - RES / 2) * zoom;
                image.setPixel(col, row, sample(level, wx, wz, ceiling, startY));
            }
        }
        // Wrapping to 0 marks the pass as complete, which promotes its centre to the shown centre.
        nextRow = end >= RES ? 0 : end;
        if (nextRow == 0) {
            shownCenterX = passCenterX;
            shownCenterZ = passCenterZ;
        }
        texture.upload();
    }

    private int sample(ClientLevel level, int wx, int wz, boolean ceiling, int startY) {
        // Block to chunk via >>4, which floors negatives. For example, wx -1 lies in chunk -1.
        if (!level.getChunkSource().hasChunk(wx >> 4, wz >> 4)) return UNLOADED;
        int h = surfaceY(level, wx, wz, ceiling, startY);
        // Integer.MIN_VALUE is the "no surface" sentinel from surfaceY.
        if (h == Integer.MIN_VALUE) return UNLOADED;
        BlockState state = level.getBlockState(cursor.set(wx, h, wz));
        MapColor color = state.getMapColor(level, cursor);
        if (color == MapColor.NONE) return UNLOADED;
        // Shade by comparing with the northern neighbour, like vanilla maps.
        MapColor.Brightness brightness;
        // The north neighbour is zoom blocks away. If its chunk is missing, h is reused, which
        // yields NORMAL shading.
        int hn = level.getChunkSource().hasChunk(wx >> 4, (wz - zoom) >> 4) ? surfaceY(level, wx, wz - zoom, ceiling, startY) : h;
        // Water is never shaded. Otherwise, a column higher than its northern neighbour is lit and
        // a lower one is darkened.
        if (color == MapColor.WATER || hn == Integer.MIN_VALUE || h == hn) brightness = MapColor.Brightness.NORMAL;
        else brightness = h > hn ? MapColor.Brightness.HIGH : MapColor.Brightness.LOW;
        return color.calculateARGBColor(brightness);
    }

    /**
     * Without a ceiling the WORLD_SURFACE heightmap is used; with a ceiling this scans down from
     * just above the player (up to 48 blocks) for the first solid block below air.
     */
    private int surfaceY(ClientLevel level, int wx, int wz, boolean ceiling, int startY) {
        if (!ceiling) {
            // The heightmap gives the first free Y above the column. Subtracting 1 gives the top
            // block, and a value below min Y means the column is empty.
            int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz) - 1;
            return top < level.getMinY() ? Integer.MIN_VALUE : top;
        }
        boolean seenAir = false;
        // Scans at most 48 blocks and never below min Y. Requiring air first skips the solid
        // blocks of a roof the scan starts inside.
        for (int yy = startY; yy > startY - 48 && yy >= level.getMinY(); yy--) {
            boolean air = level.getBlockState(cursor.set(wx, yy, wz)).isAir();
            if (air) seenAir = true;
            else if (seenAir) return yy;
        }
        // No air-to-solid transition was found in range, so the texel is coloured as unloaded.
        return Integer.MIN_VALUE;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
