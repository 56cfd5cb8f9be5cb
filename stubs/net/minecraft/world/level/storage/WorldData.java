// Stand-in for Minecraft's WorldData: the world's stored single-player UUID.
package net.minecraft.world.level.storage;

import java.util.UUID;
import org.jspecify.annotations.Nullable;

public class WorldData {
    private @Nullable UUID singlePlayerUUID;

    public @Nullable UUID getSinglePlayerUUID() { return singlePlayerUUID; }
    public void setSinglePlayerUUID(@Nullable UUID uuid) { singlePlayerUUID = uuid; }
}
