// Stand-in for Minecraft's LanguageManager: the language the player picked; the stand-in has only en_us.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public String getSelected() {
        return "en_us";
    }
}
