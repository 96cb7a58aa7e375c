// Stand-in for Mixin's @Slice: named by MixinExtras' annotations (their slice element), so javac needs the type.
package org.spongepowered.asm.mixin.injection;

public @interface Slice {
}
