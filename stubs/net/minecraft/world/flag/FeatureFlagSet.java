// Stand-in for Minecraft's FeatureFlagSet: the set of enabled feature flags, compared by value.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    /** The flags a plain world enables. */
    public static final FeatureFlagSet VANILLA = of("minecraft:vanilla");

    public FeatureFlagSet { flags = Set.copyOf(flags); }

    public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }
}
