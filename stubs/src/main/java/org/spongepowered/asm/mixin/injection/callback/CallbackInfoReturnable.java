// Stand-in for Mixin's CallbackInfoReturnable: lets an @Inject handler replace the method's return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    /** Only the real Mixin runtime acts on this; the stand-in applies no injections. */
    public void setReturnValue(R returnValue) {
    }
}
