/*
 * Shows an SOS button, a prompt that follows the button's armed state, and a scrolling list of
 * received alerts. Arming is time-based: the first click stamps armedAt, and armed() stays true
 * for 4000 ms. A second click in that window sends the emergency packet and clears the stamp. The
 * prompt and the pulse read armed() every frame rather than through a refresh, so they revert on
 * their own when the window lapses.
 */
package nl.zendelia.client.phone.apps;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.phone.PhoneApp;
import nl.zendelia.client.phone.PhoneScreen;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.client.ui.UiKit;
import nl.zendelia.network.C2S;
import nl.zendelia.network.S2C;

/** SOS app: a press-to-confirm panic button and the list of recent alerts. */
public class EmergencyApp extends PhoneApp {

    /**
     * Zero, the initial value and the value after firing, reads as not armed, because the current
     * time is far more than 4000 ms past it.
     */
    private long armedAt;

    @Override
    public String id() {
        return "emergency";
    }

    private boolean armed() {
        return System.currentTimeMillis() - armedAt < 4000;
    }

    @Override
    protected void build(LinearLayout col) {
        header(col, Component.translatable("smartphone.app.emergency"), null);
        col.addChild(new UiKit.Label(Component.translatable(ClientPhoneState.serverInfo.emergencyToAll()
                ? "smartphone.emergency.info_all" : "smartphone.emergency.info_admins"), UiKit.TEXT_2, w));

        col.addChild(new SosButton(w), s -> s.paddingVertical(6));
        col.addChild(new UiKit.LiveLabel(() -> armed() ? PhoneFont.bold(Component.translatable(
                "smartphone.emergency.confirm")) : Component.translatable("smartphone.emergency.press"),
                UiKit.RED, w).centered());

        UiKit.ScrollList list = list("alerts", 3, true);
        col.addChild(list);
        List<UiKit.Row> rows = new ArrayList<>();
        rows.add(UiKit.headerRow(Component.translatable("smartphone.emergency.recent")));
        // A placeholder row keeps the list from being blank when no alerts exist.
        if (ClientPhoneState.alerts.isEmpty()) {
            rows.add(UiKit.textRow(Component.translatable("smartphone.bank.none"), UiKit.TEXT_3));
        }
        for (ClientPhoneState.Alert a : ClientPhoneState.alerts) {
            S2C.EmergencyAlert al = a.alert();
            // Age in whole minutes, rounded down, computed at build time, so it advances only when
            // the list is rebuilt.
            long minutes = (System.currentTimeMillis() - a.time()) / 60000;
            // Each row shows the sender's name and coordinates; clicking opens the map on top of
            // this app.
            rows.add(new UiKit.ListRow(UiKit.avatarOf(al.name(), false), Component.literal(al.name()),
                    Component.literal(al.x() + ", " + al.y() + ", " + al.z() + " · " + minutes + " min"),
                    null, 0, () -> phone.open(new MapApp())));
        }
        list.rows(rows);
    }

    @Override
    protected void onUpdate(PhoneScreen.Update update) {
        // Alert updates rebuild the list so new alerts appear.
        if (update == PhoneScreen.Update.ALERT) {
            phone.refresh();
        }
    }

    /** Big round SOS button: first click arms (pulsing), a second click within 4 s fires. */
    private class SosButton extends UiKit.Widget {
        SosButton(int width) {
            super(width, 74);
            onClick(() -> {
                if (!armed()) {
                    armedAt = System.currentTimeMillis();
                } else {
                    armedAt = 0;
                    ClientPlayNetworking.send(C2S.Emergency.INSTANCE);
                }
            });
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            int cx = getX() + width / 2;
            int cy = getY() + height / 2;
            if (armed()) {
                // The halo radius grows by one every 60 ms through 8 steps, from 30 to 37, then
                // starts over.
                int pulse = (int) (System.currentTimeMillis() / 60 % 8);
                UiKit.circle(g, cx, cy, 30 + pulse, UiKit.withAlpha(UiKit.RED, 0x40));
            }
            UiKit.circle(g, cx, cy, 31, isHovered() ? UiKit.shade(UiKit.RED, 1.15f) : UiKit.RED);
            // font.width * 1.2 is half the text's width at 2.4 scale, so subtracting it centres
            // the label, which is then nudged 2 px further left.
            UiKit.bigText(g, PhoneFont.bold(Component.literal("SOS")),
                    cx - (int) (EmergencyApp.this.font.width("SOS") * 1.2f) - 2, cy - 9, 2.4f, 0xFFFFFFFF);
        }
    }
}
