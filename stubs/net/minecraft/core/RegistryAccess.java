// Stand-in for Minecraft's RegistryAccess: one instance over the built-in registries.
package net.minecraft.core;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {}
}
