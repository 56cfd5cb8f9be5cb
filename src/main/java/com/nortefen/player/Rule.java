package com.nortefen.player;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

/** Per-item auto-sort rule. */
public enum Rule {
    /**
     * Declaration order is the cycle next() walks, so reordering constants changes the cycling
     * order.
     */
    NONE, KEEP, FORWARD, IGNORE;

    /** The next rule in declaration order, wrapping around. */
    public Rule next() {
        // For example IGNORE has ordinal 3, so (3 + 1) % 4 gives 0, which is NONE.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Exact rules beat tag rules beat the lack of a rule; IGNORE beats KEEP beats FORWARD within a tier. */
    public static Rule of(Prefs prefs, ItemStack stack) {
        if (stack.isEmpty()) return NONE;
        // Matched by the registry id string, such as "minecraft:coal", against the exact entries
        // in the lists.
        Rule exact = prefs.ruleOf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (exact != NONE) return exact;
        if (matchesTag(prefs.ignore(), stack)) return IGNORE;
        if (matchesTag(prefs.keep(), stack)) return KEEP;
        if (matchesTag(prefs.forward(), stack)) return FORWARD;
        return NONE;
    }

    private static boolean matchesTag(List<String> rules, ItemStack stack) {
        for (String r : rules) {
            // Only entries starting with "#" are tags; exact ids were handled by ruleOf already.
            if (!r.startsWith("#")) continue;
            Identifier tag = Identifier.tryParse(r.substring(1));
            // Unparseable tag entries are skipped instead of failing the match.
            if (tag != null && stack.is(TagKey.create(Registries.ITEM, tag))) return true;
        }
        return false;
    }

    /** Accepts a parseable identifier, optionally prefixed with "#" for a tag. */
    public static boolean valid(String entry) {
        String id = entry.startsWith("#") ? entry.substring(1) : entry;
        return Identifier.tryParse(id) != null;
    }
}
