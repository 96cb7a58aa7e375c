// Stand-in for Mixin's @Invoker: a caller for a method of the target class.
package org.spongepowered.asm.mixin.gen;

public @interface Invoker {
    String value();
}
