package nl.zendelia.client.phone;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import nl.zendelia.client.ClientPhoneState;
import nl.zendelia.client.ui.PhoneField;
import nl.zendelia.client.ui.PhoneFont;
import nl.zendelia.client.ui.UiKit;

/** Base class for apps shown on the phone screen. */
public abstract class PhoneApp {
    protected PhoneScreen phone;
    protected final Minecraft mc = Minecraft.getInstance();
    protected final Font font = mc.font;
    /** Form values by field key, kept across rebuilds of the app. */
    protected final Map<String, String> fields = new HashMap<>();
    /** Scroll offsets remembered per list key. */
    protected final Map<String, Double> scrolls = new HashMap<>();
    /** Key of the field to focus when it is built. */
    protected String focusKey;
    protected int w;
    protected int h;
    UiKit.ScrollList filler;

    /** The app's id. */
    public abstract String id();

    /** Adds the app's content. */
    protected abstract void build(LinearLayout col);

    /** Adds content to the bottom area; empty by default. */
    protected void buildBottom(LinearLayout bottom) {
    }

    /** Reacts to server data for this app; the default refreshes the phone. */
    protected void onUpdate(PhoneScreen.Update update) {
        phone.refresh();
    }

    /** Client tick hook. */
    protected void tick() {
    }

    /** Key hook; return true to consume the event. */
    protected boolean keyPressed(KeyEvent event) {
        return false;
    }

    /** Typed-character hook; return true to consume the event. */
    protected boolean charTyped(CharacterEvent event) {
        return false;
    }

    /** Called when the app is closed. */
    protected void close() {
    }

    /**
     * Returns a factory that creates a new instance of this app through its public no-arg
     * constructor, or {@code null} when there is no such constructor.
     */
    public Supplier<PhoneApp> reopener() {
        try {
            // Only a public no-arg constructor qualifies; getConstructor ignores non-public ones.
            Constructor<? extends PhoneApp> ctor = getClass().getConstructor();
            return () -> {
                try {
                    return ctor.newInstance();
                } catch (ReflectiveOperationException ex) {
                    // The factory itself may return null when instantiation fails.
                    return null;
                }
            };
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Seeds a form value. */
    public void prefill(String key, String value) {
        fields.put(key, value);
    }

    /** Mouse wheel hook; return true if handled. */
    public boolean scrolled(double dx, double dy) {
        return false;
    }

    /** Back hook; return true if the app handled it. */
    public boolean handleBack() {
        return false;
    }

    /** Whether the wallpaper is painted behind the app. */
    protected boolean wallpaper() {
        return false;
    }

    /** Whether the app's body background is left out. */
    protected boolean transparent() {
        return false;
    }

    /** Extra drawing below this app's widgets. */
    protected void underlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    /** Extra drawing above this app's widgets. */
    protected void overlay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    }

    protected void header(LinearLayout col, Component title, UiKit.Button trailing) {
        LinearLayout top = LinearLayout.horizontal().spacing(4);
        if (phone.canGoBack()) {
            // A back button is added only when there is somewhere to go back to.
            top.addChild(new UiKit.Button(34, 14, Component.literal("‹ ").append(Component.translatable("smartphone.nav.back")), UiKit.Style.PLAIN, UiKit.BLUE, phone::back));
        }
        col.addChild(top);
        LinearLayout titleRow = LinearLayout.horizontal().spacing(4);
        // Leaves room for the trailing button plus the 4 px spacing.
        int titleWidth = w - (trailing == null ? 0 : trailing.getWidth() + 4);
        Component bold = PhoneFont.bold(title);
        // Grows the title up to 1.5x while it still fits, never below 1x; e.g. width 100 and text
        // 50 gives 1.5, text 80 gives 1.225.
        float scale = Math.max(1.0F, Math.min(1.5F, (titleWidth - 2) / (float) Math.max(1, font.width(bold))));
        titleRow.addChild(new UiKit.Label(bold, UiKit.TEXT, titleWidth).scale(scale), settings -> settings.alignVertically(0.5F));
        if (trailing != null) titleRow.addChild(trailing, settings -> settings.alignVertically(0.5F));
        col.addChild(titleRow, settings -> settings.paddingBottom(2));
    }

    protected PhoneField playerField(String key, int width, Component hint, Runnable onEnter) {
        // Player names are limited to 16 characters.
        return field(key, width, hint, 16, onEnter).suggestPlayers(null);
    }

    protected PhoneField field(String key, int width, Component hint, int maxLength, Runnable onEnter) {
        PhoneField box = new PhoneField(font, key, width, 18, hint);
        box.setMaxLength(maxLength);
        box.setValue(fields.getOrDefault(key, ""));
        // Every edit is stored under the key so the value survives rebuilds.
        box.setResponder(v -> fields.put(key, v));
        box.onEnter(onEnter);
        // Focus is deferred to the phone, as the box is not yet laid out.
        if (key.equals(focusKey)) phone.focusLater(box);
        return box;
    }

    protected PhoneField numberField(String key, int width, Component hint, int maxDigits, Runnable onEnter) {
        PhoneField box = field(key, width, hint, maxDigits, onEnter);
        // Replaces the plain responder; non-digits are stripped and setValue fires the responder
        // again, which then stores the clean value.
        box.setResponder(v -> {
            String digits = v.replaceAll("\\D", "");
            if (!digits.equals(v)) box.setValue(digits);
            else fields.put(key, v);
        });
        return box;
    }

    protected String text(String key) {
        return fields.getOrDefault(key, "").strip();
    }

    protected long number(String key) {
        try {
            // Empty, overlong or non-numeric text yields 0.
            return Long.parseLong(text(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * A scroll list that remembers its offset under {@code key}; with {@code fill} it becomes the
     * app's filler list.
     */
    protected UiKit.ScrollList list(String key, int gap, boolean fill) {
        // The list only records the filler here; its final height is not given here.
        UiKit.ScrollList list = new UiKit.ScrollList(w, 10, gap);
        Double saved = scrolls.get(key);
        list.onScroll(() -> scrolls.put(key, list.scroll()));
        if (fill) filler = list;
        // The saved offset is applied after layout, since the content size is not known before.
        if (saved != null) phone.afterLayout(() -> list.setScroll(saved));
        return list;
    }

    protected void status(LinearLayout col, String key, String args, boolean ok, long time) {
        // Nothing shows when the key is missing or the status is older than 15 seconds.
        if (key == null || key.isEmpty() || System.currentTimeMillis() - time > 15000) return;
        col.addChild(new UiKit.Label(Component.translatable(key, ClientPhoneState.args(args)), ok ? UiKit.GREEN : UiKit.RED, w));
    }

}
