// Stand-in for Fabric loader's Version: a mod's version string.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
