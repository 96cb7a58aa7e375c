// Stand-in for Mixin's @Mixin: names the class a mixin targets (not applied by the stand-in).
package org.spongepowered.asm.mixin;

public @interface Mixin {
    Class<?>[] value();
}
