// Stand-in for Fabric loader's ModMetadata: name and version read from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String name;
    private final Version version;

    public ModMetadata(String name, String version) {
        this.name = name;
        this.version = () -> version;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
