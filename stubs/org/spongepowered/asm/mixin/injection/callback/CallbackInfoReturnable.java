// Stand-in for Mixin's CallbackInfoReturnable: a CallbackInfo carrying the return value.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private R returnValue;

    public CallbackInfoReturnable(String id, boolean cancellable) {
        this(id, cancellable, null);
    }

    public CallbackInfoReturnable(String id, boolean cancellable, R returnValue) {
        super(id, cancellable);
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    /** Sets the value the target method returns, and cancels it. */
    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }
}
