// Stand-in for Minecraft's HolderLookup: the registry provider used to build serialization contexts.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;

public interface HolderLookup {
    interface Provider {
        default <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) { return RegistryOps.create(ops, this); }
    }
}
