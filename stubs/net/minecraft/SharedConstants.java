// Stand-in for Minecraft's SharedConstants: the running game version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public final class SharedConstants {
    /** Data version of the world format this host writes. */
    public static final int WORLD_VERSION = 4700;
    private static final WorldVersion CURRENT = new WorldVersion.Simple("26.1", new DataVersion(WORLD_VERSION, "main"));

    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
