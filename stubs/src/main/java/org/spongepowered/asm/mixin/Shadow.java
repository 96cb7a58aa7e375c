// Stand-in for Mixin's @Shadow: a member that stands for one of the target class.
package org.spongepowered.asm.mixin;

public @interface Shadow {
}
