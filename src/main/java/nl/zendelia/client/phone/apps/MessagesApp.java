/*
 * Shows the messages home: a name search, group chats, then contacts, with each row opening a
 * ChatApp for a group or direct conversation. Contacts are requested on the first build and again
 * whenever a new message arrives. The list is rebuilt from the shared ClientPhoneState lists on
 * CONTACTS or UNREAD updates.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.PlayerNames;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.Conv;
import nl.zendelia.network.S2C;

/**
 * Conversation list: groups first, then contacts with unread and online ones
 * on top. The search field opens a direct chat by player name.
 */
public class MessagesApp extends PhoneApp {
    /**
     * Limits the contacts request in build to the first build of this instance.
     */
    private boolean requested;

    @Override
    public String id() {
        return "messages";
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.messages"),
                new UiKit.Button(48, 14, Component.translatable("smartphone.messages.new_group"),
                        UiKit.Style.TINTED, UiKit.BLUE, () -> phone.open(new NewGroupApp())));
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.ContactsRequest.INSTANCE);
        }

        // Player-name search with suggestions; picking or submitting a name opens a direct chat.
        col.addChild(field("search", w, Component.translatable("smartphone.messages.search"),
                16, this::openFirstMatch).suggestPlayers(this::openChatWith));

        UiKit.ScrollList list = list("contacts", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        List<S2C.ContactEntry> contacts = ClientPhoneState.contacts;
        // null means no contact data has arrived yet, which is distinct from an empty list showing
        // the empty text.
        if (contacts == null) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.loading"), UiKit.TEXT_2));
        } else {
            // Section headers appear only when there is at least one group; without groups,
            // contacts are listed with no header.
            if (!ClientPhoneState.groups.isEmpty()) {
                rows.add(UiKit.headerRow(Component.translatable("smartphone.messages.groups")));
                for (S2C.GroupEntry g : ClientPhoneState.groups) {
                    rows.add(new UiKit.ListRow(UiKit.avatarOf(g.name(), true),
                            Component.literal(g.name()),
                            Component.translatable("smartphone.messages.members", g.members()), null, 0,
                            () -> phone.open(new ChatApp(Conv.group(g.id()), g.name())))
                            .badge(g.unread()));
                }
                rows.add(UiKit.headerRow(Component.translatable("smartphone.messages.people")));
            }
            if (contacts.isEmpty()) {
                rows.add(UiKit.textRow(Component.translatable("smartphone.messages.empty"), UiKit.TEXT_2));
            }
            // Unread floats to the top; online before offline below that.
            List<S2C.ContactEntry> sorted = new ArrayList<>(contacts);
            // Booleans sort false first, so contacts with unread messages come first, then online
            // ones. List.sort is stable, so ties keep the received order. For example, an offline
            // contact with 2 unread ranks above an online one with none.
            sorted.sort(Comparator.<S2C.ContactEntry, Boolean>comparing(c -> c.unread() == 0)
                    .thenComparing(c -> !c.online()));
            for (S2C.ContactEntry c : sorted) {
                Component sub = Component.translatable(c.online()
                        ? "smartphone.messages.online" : "smartphone.messages.offline")
                        .append(c.friend() ? Component.literal("  \u2605").withColor(UiKit.YELLOW) : Component.empty());
                // Online contacts get a green dot on the right.
                rows.add(new UiKit.ListRow(UiKit.avatarOf(c.name(), false),
                        Component.literal(c.name()), sub,
                        c.online() ? Component.literal("\u25CF") : null, UiKit.GREEN,
                        () -> phone.open(new ChatApp(Conv.direct(c.uuid()), c.name())))
                        .badge(c.unread()));
            }
        }
        list.rows(rows);
    }

    private void openChatWith(String name) {
        // Only an exact (case-insensitive) name match opens a chat.
        for (var e : PlayerNames.search(name, 50)) {
            if (e.name().equalsIgnoreCase(name)) {
                // Removing the stored query means the field is empty on the next visit.
                fields.remove("search");
                phone.open(new ChatApp(Conv.direct(e.uuid()), e.name()));
                return;
            }
        }
    }

    private void openFirstMatch() {
        // The top result's name is passed on, and openChatWith then looks for that exact name
        // among up to 50 results, so a partial query can open the best match.
        List<PlayerNames.Entry> matches = PlayerNames.search(text("search"), 1);
        if (!matches.isEmpty()) openChatWith(matches.get(0).name());
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        if (update == PhoneScreen.Update.NEW_MESSAGE) {
            // A new message changes unread counts, so contacts are fetched again instead of
            // rebuilding from the current list.
            ClientPlayNetworking.send(C2S.ContactsRequest.INSTANCE);
        } else if (update == PhoneScreen.Update.CONTACTS || update == PhoneScreen.Update.UNREAD) {
            phone.refresh();
        }
    }

}
