/*
 * Lists the notification history from Notifications.HISTORY, newest order as that list keeps it,
 * each row with the source app's icon, title, body and a relative age. A header button clears the
 * history and refreshes. Tapping a row replaces the current app with the note's linked app, or
 * with the home app created for its source app when it has no link.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.hud.Notifications;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.ui.UiKit;

/**
 * Notification Center: a scrollable list of past notifications. Tapping one opens
 * its destination, or else its source app.
 */
public class NotificationsApp extends PhoneApp {
  @Override public String id() { return "notifications"; }
  @Override protected boolean wallpaper() { return true; }

  /**
   * Turns a timestamp in epoch milliseconds into a coarse age using floor division: 45 s gives
   * "now", 125 s gives 2 minutes, 7300 s gives 2 hours. Timestamps in the future clamp to 0 and
   * read as "now".
   */
  static Component ago(long time) {
    long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
    if (s < 60) return Component.translatable("smartphone.notify.center.now");
    if (s < 3600) return Component.translatable("smartphone.notify.center.minutes", s / 60);
    return Component.translatable("smartphone.notify.center.hours", s / 3600);
  }

  @Override
  protected void build(LinearLayout col) {
    {
      // No clear button is shown when the history is already empty.
      var clear = Notifications.HISTORY.isEmpty() ? null : new UiKit.Button(40, 14,
          Component.translatable("smartphone.notify.center.clear"), UiKit.Style.TINTED, -1,
          () -> { Notifications.HISTORY.clear(); phone.refresh(); });
      header(col, Component.translatable("smartphone.notify.center.title"), clear);
    }
    var list = list("notes", 3, true);
    col.addChild(list);

    List<UiKit.Row> rows = new ArrayList<>();
    if (Notifications.HISTORY.isEmpty())
      rows.add(UiKit.textRow(Component.translatable("smartphone.notify.center.empty"), 0xD8FFFFFF));
    for (Notifications.Note n : Notifications.HISTORY) {
      // Draws the whole 64x64 icon texture scaled down to the row's square size.
      UiKit.ListRow.Leading icon = (g, x, y, size) -> g.blit(RenderPipelines.GUI_TEXTURED,
          Notifications.icon(n.app()), x, y, 0, 0, size, size, 64, 64, 64, 64);
      rows.add(new UiKit.ListRow(icon, n.title(), n.body(), ago(n.time()), UiKit.TEXT_2, () -> {
        // A link supplier may return null, in which case the tap does nothing.
        PhoneApp target = n.link() != null ? n.link().get() : HomeApp.create(n.app());
        if (target != null) phone.replace(target);
      }));
    }
    list.rows(rows);
  }
}
