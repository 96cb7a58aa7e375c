/*
 * Shows one photo by id, sized from its dimensions once PhotoCache has it and drawn with a
 * placeholder until then. For the player's own photos it adds share and delete buttons: share
 * opens a contact picker and sends the photo into the chosen conversation, and delete needs two
 * taps before it sends the delete request and goes back. Photo updates refresh the screen so a
 * newly loaded picture gets its proper height.
 */
package nl.zendelia.client.phone.apps;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.PhotoCache;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;

/**
 * One photo full-bleed. Share and delete are only offered for the player's own
 * gallery photos.
 */
public class PhotoViewerApp extends PhoneApp {
  private final long photo;
  private final boolean own;
  /**
   * Kept on the instance so the armed state survives the refresh after the first tap.
   */
  private boolean confirmDelete;
  /**
   * Name of the last contact the photo was shared with, shown as a confirmation line; null until a
   * share happens.
   */
  private String sharedWith;

  public PhotoViewerApp(long photo, boolean own) {
    this.photo = photo;
    this.own = own;
  }

  @Override public String id() { return "photos"; }

  @Override
  protected void build(LinearLayout col) {
    header(col, Component.translatable("smartphone.photos.photo"), null);
    var pic = PhotoCache.get(photo);
    // Before loading the box is 16:9 of the width; after, it keeps the photo's aspect, capped at h
    // - 80. For w = 200 and a 640x480 photo: 200 * 480 / 640 = 150. Math.max guards a zero width.
    int ph = pic == null ? w * 9 / 16 : Math.min(h - 80, w * pic.height() / Math.max(1, pic.width()));
    col.addChild(new UiKit.Canvas(w, ph, (g, x, y, cw, ch, hov, mx, my) -> {
      // Looked up again on each draw so the picture appears as soon as the cache has it, even
      // before the height is recomputed.
      var p = PhotoCache.get(photo);
      if (p == null) {
        UiKit.roundRect(g, x, y, cw, ch, 8, UiKit.SURFACE_2);
        UiKit.textCentered(g, Component.translatable("smartphone.photos.loading"), x + cw / 2, y + ch / 2 - 4, UiKit.TEXT_3);
        return;
      }
      g.blit(RenderPipelines.GUI_TEXTURED, p.texture(), x, y, 0, 0, cw, ch, p.width(), p.height(), p.width(), p.height());
      // Round the picture's corners; the loading placeholder above draws its own rounded rect.
      UiKit.cornerMask(g, x, y, cw, ch, 8, UiKit.BG);
    }));

    // Sharing sends the photo as a chat message to the picked contact.
    if (!own) return;
    var actions = LinearLayout.horizontal().spacing(4);
    int bw = (w - 4) / 2;
    actions.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.photos.share"),
        UiKit.Style.FILLED, UiKit.BLUE, () -> phone.open(new ContactPickerApp(
            Component.translatable("smartphone.photos.share_with"), true, null, (conv, name) -> {
              // Sends an empty text with the photo id attached.
              ClientPlayNetworking.send(new C2S.SendMessage(conv, "", photo));
              sharedWith = name;
              phone.refresh();
            }))));
    // Tap again to confirm the delete.
    actions.addChild(new UiKit.Button(bw, 18,
        Component.translatable(confirmDelete ? "smartphone.photos.delete_confirm" : "smartphone.photos.delete"),
        confirmDelete ? UiKit.Style.FILLED : UiKit.Style.TINTED, UiKit.RED, () -> {
      // The first tap only arms the button and changes its label and style.
      if (!confirmDelete) { confirmDelete = true; phone.refresh(); return; }
      ClientPlayNetworking.send(new C2S.Gallery(photo));
      phone.back();
    }));
    col.addChild(actions);
    if (sharedWith != null)
      col.addChild(new UiKit.Label(Component.translatable("smartphone.photos.shared", sharedWith), UiKit.GREEN, w));
  }

  @Override protected void onUpdate(PhoneScreen.Update update) { if (update == PhoneScreen.Update.PHOTO) phone.refresh(); }
}
