/*
 * Redirects glyph lookups for the default font description to the phone font's regular glyphs, but
 * only while the phone font reports itself active. Any other description, and the default one
 * while inactive, falls through to the normal lookup.
 */
package nl.zendelia.client.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GlyphSource;
import net.minecraft.network.chat.FontDescription;

import nl.zendelia.client.ui.PhoneFont;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the phone font's glyphs for {@link net.minecraft.network.chat.FontDescription#DEFAULT}
 * while {@link PhoneFont#active()} is true.
 */
@Mixin(Font.class)
public abstract class FontMixin {

    @Shadow @Final private Font.Provider provider;

    @Inject(method = "getGlyphSource", at = @At("HEAD"), cancellable = true)
    private void smartphone$phoneFont(FontDescription font, CallbackInfoReturnable<GlyphSource> cir) {
        if (FontDescription.DEFAULT.equals(font) && PhoneFont.active()) {
            // Setting a return value on this cancellable HEAD injection skips the original method
            // body entirely.
            cir.setReturnValue(provider.glyphs(PhoneFont.REGULAR));
        }
    }
}
