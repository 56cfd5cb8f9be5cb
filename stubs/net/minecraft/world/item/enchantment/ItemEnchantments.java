// Stand-in for Minecraft's ItemEnchantments: enchantment id -> level, compared by value.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.resources.Identifier;

/**
 * Keys are plain ids here, not enchantment holders.
 */
public record ItemEnchantments(Map<Identifier, Integer> levels) {
    public static final Codec<ItemEnchantments> CODEC =
            Codec.unboundedMap(Identifier.CODEC, Codec.intRange(1, 255)).xmap(ItemEnchantments::new, ItemEnchantments::levels);

    public ItemEnchantments { levels = Map.copyOf(levels); }
}
