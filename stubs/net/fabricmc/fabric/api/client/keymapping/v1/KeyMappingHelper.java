// Stand-in for Fabric's KeyMappingHelper: a mod's key mapping joins the options' key list.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    private static final List<KeyMapping> MODDED = new ArrayList<>();

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping k : MODDED)
            if (k.getName().equals(mapping.getName()))
                throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
        MODDED.add(mapping);
        return mapping;
    }

    /** The registered mod key mappings, read by Options when it lists its keys. */
    public static List<KeyMapping> registered() {
        return List.copyOf(MODDED);
    }
}
