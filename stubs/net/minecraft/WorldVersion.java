// Stand-in for Minecraft's WorldVersion: a game version name and its data version.
package net.minecraft;

import net.minecraft.world.level.storage.DataVersion;

public interface WorldVersion {
    String name();

    DataVersion dataVersion();

    record Simple(String name, DataVersion dataVersion) implements WorldVersion {}
}
