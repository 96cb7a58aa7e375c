/*
 * Builds a group-creation screen from a name field, a create button and a checklist of the
 * contacts held in ClientPhoneState. Tapping a contact row toggles its UUID in the selected set
 * and refreshes the phone, so the checkmarks and the button's count and enabled state follow the
 * set. Creating sends the name and the selected UUIDs to the server and goes back, and a contacts
 * update refreshes the screen.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** Create a group from a checklist of contacts plus a name. */
public class NewGroupApp extends PhoneApp {
  /**
   * Insertion-ordered, so the UUIDs reach the server in the order they were ticked; it lives on
   * the app instance, so it survives refreshes.
   */
  private final Set<UUID> selected = new LinkedHashSet<>();

  /**
   * Reports the messages app's id rather than one of its own.
   */
  @Override public String id() { return "messages"; }

  @Override
  protected void build(LinearLayout col) {
    header(col, Component.translatable("smartphone.messages.new_group_title"), null);

    // Pressing submit in the name field calls create() directly, bypassing the button's enabled
    // state, which is why create() repeats the checks.
    col.addChild(field("name", w, Component.translatable("smartphone.messages.group_name"), 24, this::create));
    var create = new UiKit.Button(w, 18, Component.translatable("smartphone.messages.create_group", selected.size()), UiKit.Style.FILLED, UiKit.BLUE, this::create);
    // Disabled while nobody is ticked; the label shows the current count, e.g. 3 when three
    // contacts are ticked.
    create.setEnabled(!selected.isEmpty());
    col.addChild(create);

    var list = list("members", 3, true);
    col.addChild(list);

    List<UiKit.Row> rows = new ArrayList<>();
    if (ClientPhoneState.contacts != null) {
      for (S2C.ContactEntry c : ClientPhoneState.contacts) {
        // Captured once per build, so the row's checkmark only changes after the refresh that
        // follows a tap.
        boolean on = selected.contains(c.uuid());
        rows.add(new UiKit.ListRow((g, x, y, size) -> check(g, x, y, size, on),
            Component.literal(c.name()), null, null, 0,
            () -> { if (!selected.remove(c.uuid())) selected.add(c.uuid()); phone.refresh(); }));
      }
    }
    list.rows(rows);
  }

  /**
   * Draws a filled circle of radius size/2 - 1, e.g. 7 for size 16, and for an unticked row covers
   * it with a circle one pixel smaller in the surface colour, leaving a one-pixel ring.
   */
  private static void check(GuiGraphicsExtractor g, int x, int y, int size, boolean on) {
    int r = size / 2 - 1;
    UiKit.circle(g, x + size / 2, y + size / 2, r, on ? UiKit.BLUE : UiKit.SURFACE_3);
    if (!on) UiKit.circle(g, x + size / 2, y + size / 2, r - 1, UiKit.SURFACE);
    else UiKit.textCentered(g, Component.literal("✓"), x + size / 2 + 1, y + size / 2 - 4, UiKit.TEXT);
  }

  private void create() {
    String name = text("name");
    // Does nothing on an empty name or an empty selection.
    if (name.isEmpty() || selected.isEmpty()) return;
    // List.copyOf takes a snapshot of the set, so later changes to the set do not reach the
    // packet.
    ClientPlayNetworking.send(new C2S.GroupCreate(name, List.copyOf(selected)));
    phone.back();
  }

  @Override protected void onUpdate(PhoneScreen.Update update) { if (update == PhoneScreen.Update.CONTACTS) phone.refresh(); }
}
