/*
 * Lists the storage hubs the server reports, including hubs owned by others, as tappable rows;
 * tapping a row asks the server to open that hub remotely. build sends one hub request per app
 * instance and shows a loading label until ClientPhoneState.storageHubs is filled, and a STORAGE
 * update triggers the rebuild that shows the list. The remoteEnabled and fee fields choose the
 * warning or fee label above the list, and remoteEnabled also sets whether rows look active and
 * act on a tap.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;
import nl.zendelia.registry.ModBlocks;

public class StorageApp extends PhoneApp {

    /**
     * Set on the first build so rebuilds triggered by STORAGE updates don't request the hubs
     * again.
     */
    private boolean requested;

    @Override public String id() { return "storage"; }

    /**
     * Vanilla dimensions get translated names; any other id shows its path, e.g. "mod:mining"
     * gives "mining". An id with no colon gives indexOf -1 + 1 = 0, so the whole id is shown.
     */
    private static String dimensionName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> Component.translatable("smartphone.storage.dim.overworld").getString();
            case "minecraft:the_nether" -> Component.translatable("smartphone.storage.dim.nether").getString();
            case "minecraft:the_end" -> Component.translatable("smartphone.storage.dim.end").getString();
            default -> id.substring(id.indexOf(':') + 1); // path without namespace
        };
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.storage"), null);
        if (!requested) {
            requested = true;
            ClientPlayNetworking.send(C2S.StorageHubsRequest.INSTANCE);
        }
        S2C.StorageHubs data = ClientPhoneState.storageHubs;
        // Until the reply has been stored, only the loading label is shown; onUpdate rebuilds when
        // STORAGE arrives.
        if (data == null) {
            col.addChild(new UiKit.Label(Component.translatable("smartphone.loading"), UiKit.TEXT_3, w));
            return;
        }
        if (!data.remoteEnabled()) {
            col.addChild(new UiKit.Label(Component.translatable("smartphone.storage.remote_off"), UiKit.ORANGE, w));
        } else if (data.fee() > 0) {
            col.addChild(new UiKit.Label(Component.translatable("smartphone.storage.fee_hint", data.fee()), UiKit.TEXT_2, w));
        }

        UiKit.ScrollList list = list("hubs", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        ItemStack icon = new ItemStack(ModBlocks.STORAGE_HUB_ITEM);
        // Shared by every row: a rounded tile with the 16-pixel hub item centred, e.g. size 24
        // places the item at x + 4, y + 4.
        UiKit.ListRow.Leading leading = (g, x, y, size) -> {
            UiKit.roundRect(g, x, y, size, size, 5, UiKit.SURFACE_2);
            g.item(icon, x + (size - 16) / 2, y + (size - 16) / 2);
        };
        // An empty list shows two hint rows and no hubs.
        if (data.hubs().isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.storage.no_hubs"), UiKit.TEXT_3));
            rows.add(UiKit.textRow(Component.translatable("smartphone.storage.friends_hint"), UiKit.TEXT_3));
        }
        for (S2C.HubEntry h : data.hubs()) {
            // A blank hub name falls back to the translated block name.
            String name = h.name().isBlank() ? Component.translatable("block.smartphone.storage_hub").getString() : h.name();
            // Subtitle reads "x, y, z · dimension", with " · owner" added only for hubs that are
            // not the player's.
            Component sub = Component.literal(h.x() + ", " + h.y() + ", " + h.z()
                    + " · " + dimensionName(h.dimension())
                    + (h.mine() ? "" : " · " + h.owner()));
            Runnable open = () -> {
                if (!data.remoteEnabled()) return; // handled visually
                // The hub is identified by its dimension id string plus block position.
                ClientPlayNetworking.send(new C2S.StorageOpenRemote(h.dimension(), new BlockPos(h.x(), h.y(), h.z())));
            };
            // The trailing arrow is dimmed to TEXT_3 when remote access is off, matching the early
            // return in open.
            rows.add(new UiKit.ListRow(leading, Component.literal(name), sub, Component.literal("›"),
                    data.remoteEnabled() ? UiKit.TEXT_2 : UiKit.TEXT_3, open));
        }
        list.rows(rows);
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        if (update == PhoneScreen.Update.STORAGE) phone.refresh();
    }
}
