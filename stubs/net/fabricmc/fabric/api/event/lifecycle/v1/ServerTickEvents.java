// Stand-in for Fabric's ServerTickEvents: the end-of-tick event.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
            ls -> s -> { for (EndTick l : ls) l.onEndTick(s); });

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
