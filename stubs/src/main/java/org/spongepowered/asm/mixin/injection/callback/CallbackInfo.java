// Stand-in for Mixin's CallbackInfo: handed to an @Inject handler of a void method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    /** Only the real Mixin runtime acts on this; the stand-in applies no injections. */
    public void cancel() {
    }
}
