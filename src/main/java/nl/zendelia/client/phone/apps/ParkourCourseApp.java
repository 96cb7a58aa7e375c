/*
 * Shows one course's start coordinates, the player's own stats, a rival challenge form and the
 * course leaderboard. The board for the course name is requested once per instance and read from
 * ClientPhoneState.parkourBoards, with a loading row until it arrives. The shared invite banner
 * from ParkourApp appears at the top. Challenging sends the course and rival name, clears the
 * field and refreshes.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** One course: start coordinates, the local board, the player's records and a rival challenge. */
public class ParkourCourseApp extends PhoneApp {
  private final S2C.ParkourCourse course;
  private boolean requested;

  public ParkourCourseApp(S2C.ParkourCourse course) { this.course = course; }

  /**
   * Rebuilds the screen from the same course, and a new instance sends the board request again.
   */
  @Override public Supplier<PhoneApp> reopener() {
    var c = course;
    return () -> new ParkourCourseApp(c);
  }

  @Override public String id() { return "parkour"; }

  @Override
  protected void build(LinearLayout col) {
    header(col, Component.literal(course.display()), null);

    // Guards against sending a board request on every refresh.
    if (!requested) {
      requested = true;
      ClientPlayNetworking.send(new C2S.ParkourBoardRequest(course.name()));
    }
    ParkourApp.inviteBanner(col, w);

    col.addChild(new UiKit.Label(Component.translatable("smartphone.parkour.app.start",
        course.x(), course.y(), course.z()), UiKit.TEXT_2, w).scale(0.85f));

    var board = ClientPhoneState.parkourBoards.get(course.name());
    // The board's own course name must also match the key before its stats are shown; otherwise
    // the stats line is left out.
    if (board != null && board.course().equals(course.name()))
      col.addChild(new UiKit.Label(Component.translatable("smartphone.parkour.app.mine",
          ParkourApp.time(board.myBest()), board.myRank() > 0 ? "#" + board.myRank() : "-",
          board.myRuns(), board.myWins()), UiKit.TEXT, w));

    var row = LinearLayout.horizontal().spacing(4);
    // The field width is w minus the 4-pixel spacing and the 58-pixel button, so the row fills the
    // width.
    row.addChild(playerField("rival", w - 4 - 58, Component.translatable("smartphone.parkour.app.rival"), this::challenge));
    row.addChild(new UiKit.Button(58, 18, Component.translatable("smartphone.parkour.app.challenge"),
        UiKit.Style.FILLED, UiKit.ORANGE, this::challenge));
    col.addChild(row, s -> s.paddingBottom(3));

    // Keyed per course, so each course gets its own list key.
    var list = list("board_" + course.name(), 2, true);
    col.addChild(list);

    List<UiKit.Row> rows = new ArrayList<>();
    // Shows loading under the same condition that hides the stats line above.
    if (board == null || !board.course().equals(course.name()))
      rows.add(UiKit.textRow(Component.translatable("smartphone.loading"), UiKit.TEXT_3));
    else if (board.entries().isEmpty())
      rows.add(UiKit.textRow(Component.translatable("smartphone.parkour.board.empty"), UiKit.TEXT_3));
    else for (var e : board.entries()) {
      // Ranks 1, 2 and 3 each get their own fixed colour; every other rank uses the secondary text
      // colour.
      int color = e.rank() == 1 ? 0xFFFFC233 : e.rank() == 2 ? 0xFFD8D8DE
          : e.rank() == 3 ? 0xFFD08A4E : UiKit.TEXT_2;
      Component title = Component.literal("#" + e.rank() + "  " + e.name() + (e.me() ? " ★" : ""));
      // The wins line is left out for entries with no wins.
      Component sub = e.wins() > 0
          ? Component.translatable("smartphone.parkour.app.wins", e.wins()) : null;
      // Board rows have no icon and no tap action.
      rows.add(new UiKit.ListRow(null, title, sub, Component.literal(ParkourApp.time(e.ms())), color, null));
    }
    list.rows(rows);
  }

  private void challenge() {
    String target = text("rival");
    // An empty rival name sends nothing.
    if (target.isEmpty()) return;
    ClientPlayNetworking.send(new C2S.ParkourChallenge(course.name(), target));
    // Clearing the stored field text before the refresh empties the rival box.
    fields.put("rival", "");
    phone.refresh();
  }

  @Override protected void onUpdate(PhoneScreen.Update update) { if (update == PhoneScreen.Update.PARKOUR) phone.refresh(); }
}
