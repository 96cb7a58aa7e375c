/*
 * Shows a picker of conversations: optional groups, then direct contacts from ClientPhoneState, as
 * tappable rows. The first build asks the server for contacts once per picker instance, and a
 * CONTACTS update triggers a rebuild with the new list. Tapping a row closes the picker with
 * phone.back, then passes the chosen conversation and its display name to the caller's callback.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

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

/**
 * Picks a conversation (group or person) and hands it to whoever opened
 * the picker.
 */
public class ContactPickerApp extends PhoneApp {

    private final Component title;
    private final boolean includeGroups;
    /** Optional filter applied to direct contacts by uuid. */
    private final Predicate<UUID> filter;
    private final BiConsumer<Conv, String> onPick;

    /**
     * Guards the contacts request so rebuilds caused by the CONTACTS update do not send it again.
     */
    private boolean requested;

    public ContactPickerApp(Component title, boolean includeGroups,
                            Predicate<UUID> filter, BiConsumer<Conv, String> onPick) {
        this.title = title;
        this.includeGroups = includeGroups;
        this.filter = filter;
        this.onPick = onPick;
    }

    @Override
    public String id() {
        return "picker";
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, title, null);
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.ContactsRequest.INSTANCE);
        }
        UiKit.ScrollList list = list("pick", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        if (includeGroups) {
            for (S2C.GroupEntry g : ClientPhoneState.groups) {
                rows.add(new UiKit.ListRow(UiKit.avatarOf(g.name(), true), Component.literal(g.name()),
                        null, null, 0, () -> pick(Conv.group(g.id()), g.name())));
            }
        }
        // contacts can still be null before the first response arrives, so only groups are listed
        // until then.
        if (ClientPhoneState.contacts != null) {
            for (S2C.ContactEntry c : ClientPhoneState.contacts) {
                if (filter != null && !filter.test(c.uuid())) {
                    continue;
                }
                rows.add(new UiKit.ListRow(UiKit.avatarOf(c.name(), false), Component.literal(c.name()),
                        null, null, 0, () -> pick(Conv.direct(c.uuid()), c.name())));
            }
        }
        // A single text row stands in for an empty list, including when every contact is filtered
        // out.
        if (rows.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.messages.empty"), UiKit.TEXT_2));
        }
        list.rows(rows);
    }

    private void pick(Conv conv, String name) {
        // Closes the picker before running the callback, so anything the callback opens is not
        // placed beneath the picker.
        phone.back();
        onPick.accept(conv, name);
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Rebuilds only for contact updates; other updates leave the list as built.
        if (update == PhoneScreen.Update.CONTACTS) {
            phone.refresh();
        }
    }
}
