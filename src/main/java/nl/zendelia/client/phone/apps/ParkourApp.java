/*
 * Shows the parkour course list for the player, asking the server for the data the first time it
 * builds and showing a loading label until ClientPhoneState.parkour is set. A pending race invite
 * adds a banner with accept and deny buttons that reply to the server; that banner and the time
 * formatter are shared with the course detail screen. Each course row shows checkpoints, the
 * course record and the player's own best and rank, and opens the course detail when tapped.
 * Parkour updates refresh the screen.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;

/** Courses list + challenge invite banner. Tap a course for its board and rivals. */
public class ParkourApp extends PhoneApp {
  /**
   * Keeps the data request to once per app instance, although build runs again on every refresh.
   */
  private boolean requested;

  @Override public String id() { return "parkour"; }

  /** m:ss.cc, or "-" for a negative time. */
  public static String time(long ms) {
    // Negative values are treated as "no time".
    if (ms < 0) return "-";
    // For 83456 ms: m = 1, s = 83 % 60 = 23, cs = 456 / 10 = 45, giving "1:23.45"; the locale is
    // fixed so the digits never change with the player's language.
    long m = ms / 60000, s = (ms / 1000) % 60, cs = (ms % 1000) / 10;
    return String.format(Locale.ROOT, "%d:%02d.%02d", m, s, cs);
  }

  static UiKit.ListRow.Leading icon(ItemStack stack) {
    return (g, x, y, size) -> {
      UiKit.roundRect(g, x, y, size, size, 5, UiKit.SURFACE_2);
      // Centres the 16-pixel item inside the rounded square.
      g.item(stack, x + (size - 16) / 2, y + (size - 16) / 2);
    };
  }

  /** The invite banner, if a race invite is pending. Shared with the course detail. */
  static void inviteBanner(LinearLayout col, int w) {
    var data = ClientPhoneState.parkour;
    // An empty inviter name means no invite is pending.
    if (data == null || data.inviteFrom().isEmpty()) return;
    col.addChild(new UiKit.Label(Component.translatable("smartphone.parkour.race.invite_short",
        data.inviteFrom(), data.inviteCourse()), UiKit.ORANGE, w));
    var row = LinearLayout.horizontal().spacing(4);
    // Two buttons of (w - 4) / 2 plus the 4-pixel spacing fill the width; for w = 121 each is 58
    // and one pixel is left over.
    int bw = (w - 4) / 2;
    row.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.parkour.race.accept_button"),
        UiKit.Style.FILLED, UiKit.GREEN, () -> ClientPlayNetworking.send(new C2S.ParkourRespond(true))));
    row.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.parkour.race.deny_button"),
        UiKit.Style.GREY, UiKit.RED, () -> ClientPlayNetworking.send(new C2S.ParkourRespond(false))));
    col.addChild(row, s -> s.paddingBottom(4));
  }

  @Override
  protected void build(LinearLayout col) {
    header(col, Component.translatable("smartphone.app.parkour"), null);
    if (!requested) {
      requested = true;
      ClientPlayNetworking.send(C2S.ParkourRequest.INSTANCE);
    }
    var data = ClientPhoneState.parkour;
    if (data == null) {
      col.addChild(new UiKit.Label(Component.translatable("smartphone.loading"), UiKit.TEXT_3, w));
      // Nothing else is built until the data arrives.
      return;
    }
    inviteBanner(col, w);

    col.addChild(new UiKit.Label(Component.translatable("smartphone.parkour.app.howto"), UiKit.TEXT_2, w).scale(0.85f));

    var list = list("courses", 3, true);
    col.addChild(list);

    List<UiKit.Row> rows = new ArrayList<>();
    if (data.courses().isEmpty())
      rows.add(UiKit.textRow(Component.translatable("smartphone.parkour.app.none"), UiKit.TEXT_3));
    // One boots stack is shared by every row's icon.
    ItemStack boots = new ItemStack(Items.LEATHER_BOOTS);
    for (var c : data.courses()) {
      // A negative record time means the course has no record yet.
      String record = c.recordMs() < 0 ? Component.translatable("smartphone.parkour.app.no_record").getString()
          : "★ " + c.recordName() + " " + time(c.recordMs());
      Component sub = Component.literal(c.checkpoints() + " CP · " + record);
      // Shows "-" if the player has no best time, and the rank prefix only for a positive rank,
      // e.g. "#2 1:05.30".
      Component right = Component.literal(c.myBest() < 0 ? "-"
          : (c.myRank() > 0 ? "#" + c.myRank() + " " : "") + time(c.myBest()));
      rows.add(new UiKit.ListRow(icon(boots), Component.literal(c.display()), sub, right,
          c.myRank() == 1 ? UiKit.ORANGE : UiKit.TEXT_2,
          () -> phone.open(new ParkourCourseApp(c))));
    }
    list.rows(rows);
  }

  @Override protected void onUpdate(PhoneScreen.Update update) { if (update == PhoneScreen.Update.PARKOUR) phone.refresh(); }
}
