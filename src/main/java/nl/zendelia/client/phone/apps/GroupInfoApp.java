/*
 * Shows a group's name, an add-member button, a two-step leave button and the member list. Members
 * come from ClientPhoneState.thread only when that cached thread belongs to this group; otherwise
 * the list is empty until a THREAD update triggers a rebuild. Adding opens a contact picker, and
 * the chosen contact is sent to the server as a membership add.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;

/** Group members with add-member (from contacts) and leave actions. */
public class GroupInfoApp extends PhoneApp {

    private final long group;
    private final String name;
    /**
     * Set by the first leave click; it makes the leave button switch to its confirm text and
     * filled style on the rebuild.
     */
    private boolean confirmLeave;

    public GroupInfoApp(long group, String name) {
        this.group = group;
        this.name = name;
    }

    @Override
    public String id() {
        return "messages";
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.literal(name), null);
        LinearLayout actions = LinearLayout.horizontal().spacing(4);
        // The two buttons split the width with one 4 px gap between them.
        int bw = (w - 4) / 2;
        actions.addChild(new UiKit.Button(bw, 18, Component.translatable("smartphone.messages.add_member"),
                UiKit.Style.TINTED, UiKit.BLUE, () -> phone.open(new ContactPickerApp(
                        Component.translatable("smartphone.messages.add_member"), false, null, (conv, n) ->
                                ClientPlayNetworking.send(new C2S.GroupMembership(group, conv.player(),
                                        true))))));
        actions.addChild(new UiKit.Button(bw, 18, Component.translatable(confirmLeave
                ? "smartphone.messages.leave_confirm" : "smartphone.messages.leave"),
                confirmLeave ? UiKit.Style.FILLED : UiKit.Style.TINTED, UiKit.RED, this::leave));
        col.addChild(actions);

        col.addChild(new UiKit.Label(Component.translatable("smartphone.messages.members_title"), UiKit.TEXT_2,
                w));
        UiKit.ScrollList list = list("members", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        S2C.ChatThread t = ClientPhoneState.thread;
        if (t != null && t.conv().equals(Conv.group(group))) {
            for (String member : t.members()) {
                rows.add(new UiKit.ListRow(UiKit.avatarOf(member, false), Component.literal(member), null, null, 0,
                        null));
            }
        }
        list.rows(rows);
    }

    private void leave() {
        // The first click only arms confirmation and rebuilds, so leaving always takes two clicks.
        if (!confirmLeave) {
            confirmLeave = true;
            phone.refresh();
            return;
        }
        // The second click sends a removal with Conv.NONE as the player, then returns home and
        // opens the messages app.
        ClientPlayNetworking.send(new C2S.GroupMembership(group, Conv.NONE, false));
        phone.home();
        phone.open(new MessagesApp());
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        if (update == PhoneScreen.Update.THREAD) {
            phone.refresh();
        }
    }
}
