/*
 * Tests an in-memory index of item entries that answers a Query with an ordered array of entry
 * keys. The instance initializer puts the same six entries before every test. search wraps query
 * with no filters and ascending name order. The tests cover search prefixes, sort orders, tab,
 * item and recency filters, variant groups, and whether results stay right as queries and counts
 * change in a row.
 */
package com.nortefen.core.view;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortefen.core.view.ViewIndex.Entry;
import com.nortefen.core.view.ViewIndex.Query;
import com.nortefen.core.view.ViewIndex.Sort;

import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ViewIndexTest {
    private final ViewIndex view = new ViewIndex(Locale.ENGLISH);

    /**
     * The item id is the namespace, a colon, and the name lowercased with spaces turned into
     * underscores; entry 3 gets "minecraft:apple", which the item filter matches.
     */
    private static Entry entry(int key, String name, String ns, String mod, int[] tabs, String tags, int group,
            int damage, long count, long lastChange) {
        return new Entry(key, name, ns, mod, ns + ":" + name.toLowerCase(Locale.ROOT).replace(' ', '_'), tabs, tags,
                group, damage, count, lastChange);
    }

    {
        // Entries 4 and 5 share a name and group 7 but differ in damage, 5 versus 0, and neither
        // has a tab; entry 6 sits in tabs 0 and 2.
        view.put(entry(1, "Iron Ingot", "minecraft", "Minecraft", new int[] {0}, "c:ingots", 0, 0, 50, 10));
        view.put(entry(2, "Éclair", "cakes", "Cake Mod", new int[] {1}, "food", 0, 0, 5, 30));
        view.put(entry(3, "apple", "minecraft", "Minecraft", new int[] {1}, "food fruit", 0, 0, 50, 20));
        view.put(entry(4, "Iron Sword", "minecraft", "Minecraft", new int[] {}, "tool", 7, 5, 1, 40));
        view.put(entry(5, "Iron Sword", "minecraft", "Minecraft", new int[] {}, "tool", 7, 0, 2, 5));
        view.put(entry(6, "Zinc", "create", "Create", new int[] {0, 2}, "c:ingots", 0, 0, 100, 0));
    }

    /**
     * Searches every tab with no item set and Long.MIN_VALUE as the recency cutoff, so no entry is
     * too old; results are ascending by name and ungrouped.
     */
    private int[] search(String s) {
        return query(ViewIndex.ALL_TABS, null, Long.MIN_VALUE, s, Sort.NAME, true, false);
    }

    private int[] query(int tab, Set<String> items, long since, String s, Sort sort, boolean asc, boolean group) {
        return view.query(new Query(tab, items, since, s, sort, asc, group));
    }

    @Test
    void searchTermsMatchTheirFieldsCaseInsensitivelyAndAllMustMatch() {
        assertArrayEquals(new int[] {1, 4, 5}, search("iron"));
        // Extra spaces and case do not matter, and both terms must match.
        assertArrayEquals(new int[] {1, 4, 5}, search("  IRON   @MineCraft "));
        // @ matches the namespace or the mod name.
        assertArrayEquals(new int[] {2}, search("@cake"));
        assertArrayEquals(new int[] {2}, search("@mod"));
        // # matches inside tags, so "c:ingots" hits entries 1 and 6.
        assertArrayEquals(new int[] {1, 6}, search("#ingots"));
        assertArrayEquals(new int[] {4, 5}, search("iron #tool"));
        assertArrayEquals(new int[] {}, search("iron zinc"));
        // A bare prefix is no term at all.
        assertArrayEquals(new int[] {3, 2, 1, 4, 5, 6}, search("@ #"));

        assertArrayEquals(new int[] {}, search("$sharp"));
        // $ searches the tooltip, and only $ does: the bare word finds nothing.
        view.setTooltip(4, "Very SHARP");
        assertArrayEquals(new int[] {4}, search("$sharp"));
        assertArrayEquals(new int[] {}, search("sharp"));
    }

    @Test
    void sortsOrderAndFollowCountChanges() {
        int all = ViewIndex.ALL_TABS;
        // Ties fall back to the name; names collate ignoring case and accents.
        assertArrayEquals(new int[] {6, 3, 1, 2, 5, 4}, query(all, null, Long.MIN_VALUE, "", Sort.COUNT, false, false));
        assertArrayEquals(new int[] {4, 5, 2, 1, 3, 6}, query(all, null, Long.MIN_VALUE, "", Sort.COUNT, true, false));
        assertArrayEquals(new int[] {3, 2, 1, 4, 5, 6}, query(all, null, Long.MIN_VALUE, "", Sort.NAME, true, false));
        // Cake Mod comes first, then Create, then the four Minecraft entries by name.
        assertArrayEquals(new int[] {2, 6, 3, 1, 4, 5}, query(all, null, Long.MIN_VALUE, "", Sort.MOD, true, false));
        // Latest change first, with times 40, 30, 20, 10, 5, 0.
        assertArrayEquals(new int[] {4, 2, 3, 1, 5, 6}, query(all, null, Long.MIN_VALUE, "", Sort.RECENT, false, false));
        // Descending by name or mod runs Z-A, the other way round from ascending.
        assertArrayEquals(new int[] {6, 5, 4, 1, 2, 3}, query(all, null, Long.MIN_VALUE, "", Sort.NAME, false, false));
        assertArrayEquals(new int[] {5, 4, 1, 3, 6, 2}, query(all, null, Long.MIN_VALUE, "", Sort.MOD, false, false));

        // Entry 5 now has count 1000 and last change 50, so it leads both the count and the
        // recency order.
        view.updateCount(5, 1000, 50);
        assertArrayEquals(new int[] {5, 6, 3, 1, 2, 4}, query(all, null, Long.MIN_VALUE, "", Sort.COUNT, false, false));
        assertArrayEquals(new int[] {5, 4, 2, 3, 1, 6}, query(all, null, Long.MIN_VALUE, "", Sort.RECENT, false, false));
        // The cutoff is inclusive: 4 at 40 and 5 at 50 pass.
        assertArrayEquals(new int[] {4, 5}, query(all, null, 40, "", Sort.NAME, true, false));
        // A count of 0 takes entry 6 out of the results.
        view.updateCount(6, 0, 60);
        assertArrayEquals(new int[] {3, 2, 1, 4, 5}, query(all, null, Long.MIN_VALUE, "", Sort.NAME, true, false));
        // get reports the updated count.
        assertEquals(1000, view.get(5).count());
    }

    @Test
    void tabItemAndRecencyFiltersNarrowTheView() {
        assertArrayEquals(new int[] {1, 6}, query(0, null, Long.MIN_VALUE, "", Sort.NAME, true, false));
        assertArrayEquals(new int[] {6}, query(2, null, Long.MIN_VALUE, "", Sort.NAME, true, false));
        // NO_TAB picks the entries with no tab, and an unused tab such as 9 gives nothing.
        assertArrayEquals(new int[] {4, 5}, query(ViewIndex.NO_TAB, null, Long.MIN_VALUE, "", Sort.NAME, true, false));
        assertArrayEquals(new int[] {}, query(9, null, Long.MIN_VALUE, "", Sort.NAME, true, false));
        assertArrayEquals(new int[] {3}, query(ViewIndex.ALL_TABS, Set.of("minecraft:apple"), Long.MIN_VALUE, "", Sort.NAME, true, false));
        // Keeps the entries changed at 20 or later: 3, 2 and 4.
        assertArrayEquals(new int[] {3, 2, 4}, query(ViewIndex.ALL_TABS, null, 20, "", Sort.NAME, true, false));
        assertArrayEquals(new int[] {1}, query(0, null, Long.MIN_VALUE, "#ingots @minecraft", Sort.NAME, true, false));

        int[] kinds = {view.kindsIn(0), view.kindsIn(1), view.kindsIn(2), view.kindsIn(9),
                view.kindsIn(ViewIndex.NO_TAB), view.kindsIn(ViewIndex.ALL_TABS)};
        // Entries per tab: tab 0 holds 1 and 6, tab 1 holds 2 and 3, tab 2 holds 6, NO_TAB holds
        // the two swords, and ALL_TABS holds all six.
        assertArrayEquals(new int[] {2, 2, 1, 0, 2, 6}, kinds);
        view.remove(6);
        assertEquals(1, view.kindsIn(0));
    }

    @Test
    void variantGroupsCollapseToTheirLowestDamageMember() {
        // Members run by damage, so 5 (damage 0) leads 4 (damage 5); an ungrouped entry is its own
        // only variant.
        assertArrayEquals(new int[] {5, 4}, view.members(7));
        assertArrayEquals(new int[] {5, 4}, view.variantsOf(4));
        assertArrayEquals(new int[] {1}, view.variantsOf(1));
        // The group takes the place of its first matching member, under its lead's key.
        assertArrayEquals(new int[] {5, 2, 3, 1, 6}, query(ViewIndex.ALL_TABS, null, Long.MIN_VALUE, "", Sort.RECENT, false, true));
        assertArrayEquals(new int[] {3, 2, 1, 5, 6}, query(ViewIndex.ALL_TABS, null, Long.MIN_VALUE, "", Sort.NAME, true, true));

        // Same damage 0 as entry 5; the members then list 5, 8, 4.
        view.put(entry(8, "Iron Sword", "minecraft", "Minecraft", new int[] {}, "tool", 7, 0, 9, 9));
        assertArrayEquals(new int[] {5, 8, 4}, view.members(7));
        view.remove(5);
        // With 5 gone, 8 becomes the lead.
        assertArrayEquals(new int[] {8}, query(ViewIndex.NO_TAB, null, Long.MIN_VALUE, "", Sort.NAME, true, true));
    }

    @Test
    void aCachedNarrowingQueryNeverHidesOrKeepsTheWrongRows() {
        // Each text here extends the one before it, and the term s leaves only the two swords.
        assertArrayEquals(new int[] {1, 4, 5}, search("iro"));
        assertArrayEquals(new int[] {4, 5}, search("iron s"));
        // Widening again must not reuse the narrower result.
        assertArrayEquals(new int[] {1, 4, 5}, search("iron"));
        view.put(entry(9, "Iron Block", "minecraft", "Minecraft", new int[] {0}, "", 0, 0, 3, 3));
        // The new entry must show up even though the text only extends the last one; Iron Block
        // sorts before Iron Ingot.
        assertArrayEquals(new int[] {9, 1, 4, 5}, search("iron "));
        view.updateCount(1, 0, 4);
        // A count of 0 hides entry 1 under the same words.
        assertArrayEquals(new int[] {9, 4, 5}, search("iron"));
        // Same words, other view.
        assertArrayEquals(new int[] {9}, query(0, null, Long.MIN_VALUE, "iron", Sort.NAME, true, false));
    }
}
