package nl.zendelia.client.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;

import nl.zendelia.ZendeLia;
import nl.zendelia.client.ClientConfig;
import nl.zendelia.client.phone.PhoneScreen;

/**
 * A pixel font for the phone screen. Bold text uses a separate bold font
 * unless the classic font is selected.
 */
public final class PhoneFont {

    private PhoneFont() {
    }

    public static final FontDescription REGULAR = new FontDescription.Resource(ZendeLia.id("phone"));
    public static final FontDescription BOLD = new FontDescription.Resource(ZendeLia.id("phone_bold"));

    /**
     * Nesting count of callers that force the phone font on; a count rather than a flag
     * so nested push/pop pairs work.
     */
    private static int forced;

    /**
     * Bold text: the bold phone font, or the vanilla bold format when the classic font is selected.
     */
    public static MutableComponent bold(Component component) {
        // The copy leaves the caller's component unchanged.
        return ClientConfig.get().classicFont
                ? component.copy().withStyle(ChatFormatting.BOLD)
                : component.copy().withStyle(style -> style.withFont(BOLD));
    }

    /** Whether the phone should be drawn in its own pixel font. */
    public static boolean active() {
        if (ClientConfig.get().classicFont) {
            return false;
        }
        // A push forces the font even when no phone screen is open; the classic font setting still
        // overrides it.
        return forced > 0 || Minecraft.getInstance().gui.screen() instanceof PhoneScreen;
    }

    public static void push() {
        forced++;
    }

    /**
     * Clamped at zero so an unmatched pop cannot leave the count negative and block a later push.
     */
    public static void pop() {
        forced = Math.max(0, forced - 1);
    }
}
