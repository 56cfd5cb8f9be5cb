// Stand-in for Mixin's CallbackInfo: handed to an @Inject handler; cancel() stops the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String id;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String id, boolean cancellable) {
        this.id = id;
        this.cancellable = cancellable;
    }

    public void cancel() {
        // Mixin throws CancellationException here instead.
        if (!cancellable) throw new IllegalStateException(id + " is not cancellable");
        cancelled = true;
    }
}
