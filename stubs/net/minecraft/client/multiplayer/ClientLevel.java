// Stand-in for Minecraft's ClientLevel: the client-side level, its time following the server's level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(true);
        this.serverLevel = serverLevel;
    }

    public FeatureFlagSet enabledFeatures() {
        // Fixed here; Minecraft takes the server's feature flags.
        return FeatureFlagSet.VANILLA;
    }

    /** Synced from the server's level, as the server's time packets would. */
    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }
}
