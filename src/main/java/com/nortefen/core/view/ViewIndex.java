package com.nortefen.core.view;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The in-memory model behind the view: name index, tab membership, recency, variant grouping, tooltips,
 * query caching.
 *
 * <p>Search grammar: bare words match the name, {@code @word} the mod, {@code #word} the tags, {@code $word} the tooltip.
 * All words must match (AND). Matching is case-insensitive and allocation-free per row.
 *
 * <p><b>Not thread-safe:</b> the caller provides exclusion.
 */
public final class ViewIndex {

    /**
     * A tab filter matching every entry.
     */
    public static final int ALL_TABS = -1;
    /**
     * A tab filter matching only entries in no tab.
     */
    public static final int NO_TAB = -2;

    /**
     * @param key        the stable key of the kind
     * @param name       display name
     * @param namespace  item registry namespace
     * @param modName    the mod's name
     * @param itemId     the item's registry id
     * @param tabs       the builder tab indexes, sorted
     * @param tags       the item's tags, space separated, for tag matching
     * @param group      the variant group id, 0 when standalone
     * @param damage     the variant's damage, ordering members within a group
     * @param count      the summed amount
     * @param lastChange the game time of the kind's most recent change, the "recently changed" sort and filter basis
     */
    public record Entry(int key, String name, String namespace, String modName, String itemId, int[] tabs, String tags,
                        int group, int damage, long count, long lastChange) {
        /**
         * Count zero is allowed here; put treats it as a removal.
         */
        public Entry {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(namespace, "namespace");
            Objects.requireNonNull(modName, "modName");
            Objects.requireNonNull(itemId, "itemId");
            Objects.requireNonNull(tabs, "tabs");
            Objects.requireNonNull(tags, "tags");
            if (count < 0)
                throw new IllegalArgumentException("negative count");
        }

        Entry withCount(long newCount, long newLastChange) {
            return new Entry(key, name, namespace, modName, itemId, tabs, tags, group, damage, newCount, newLastChange);
        }
    }

    /**
     * @param tab         the tab index, ALL_TABS for every tab, NO_TAB for tabless entries
     * @param items       a set of item registry ids to filter, null to disable
     * @param recentSince show only entries whose last change is at or after this game time, MIN_VALUE to disable
     * @param search      the search string, null or blank for none
     * @param groupVariants collapse variant groups to their lowest-damage representative
     */
    public record Query(int tab, @Nullable Set<String> items, long recentSince, String search, Sort sort, boolean ascending, boolean groupVariants) {
        public static Query all(String search, Sort sort) {
            return new Query(ALL_TABS, null, Long.MIN_VALUE, search, sort, false, false);
        }
    }

    /** The sort orders of the view. */
    public enum Sort {
        /** From most to least stored. */
        COUNT,
        /** by name, diacritic aware. */
        NAME,
        /** by mod, then name. */
        MOD,
        /** Most recently changed first. */
        RECENT
    }

    /**
     * An entry plus its lowercased search fields, so matching never allocates.
     */
    private record Row(Entry e, String lowerName, String lowerNs, String lowerMod, String lowerTags, CollationKey nameKey) {}

    private final Collator collator;
    private final Map<Integer, Row> rows = new HashMap<>();
    private final Map<Integer, String> tooltips = new HashMap<>();
    private final Map<Sort, Row[]> sorted = new EnumMap<>(Sort.class);
    @Nullable
    private Map<Integer, int[]> groups;
    /**
     * Kinds per tab, lazy, recomputed on membership changes.
     */
    private int @Nullable [] tabCounts;
    private int noTabCount;
    /**
     * Bumps on every mutation, invalidating the last query.
     */
    private int version;
    @Nullable
    private Query lastQuery;
    private Row @Nullable [] lastMatched;
    private int lastVersion = -1;

    public ViewIndex(Locale locale) {
        this.collator = Collator.getInstance(locale);
        this.collator.setStrength(Collator.SECONDARY);
    }

    public int size() {
        return rows.size();
    }

    @Nullable
    public Entry get(int key) {
        Row r = rows.get(key);

        return r == null ? null : r.e;
    }

    public void put(Entry e) {
        version++;

        if (e.count() == 0L) {
            remove(e.key());

            return;
        }

        Row old = rows.get(e.key());
        // reuse the collation key when the name is unchanged
        CollationKey nameKey = (old != null && old.e.name().equals(e.name()))
                ? old.nameKey : collator.getCollationKey(e.name());

        // Lowercased copies are built once per put so matching never lowercases per row.
        rows.put(e.key(), new Row(e, e.name().toLowerCase(Locale.ROOT), e.namespace().toLowerCase(Locale.ROOT), e.modName().toLowerCase(Locale.ROOT), e.tags().toLowerCase(Locale.ROOT), nameKey));
        // Any put may change name, tabs or group, so every derived cache is dropped.
        changedMembership();
    }

    /**
     * Applies a count change without re-keying the entry, only the count and last change move. Sort orders that
     * depend on them are invalidated accordingly.
     *
     * @return whether the key was present.
     */
    public boolean updateCount(int key, long count, long lastChange) {
        // Bumped even when the key is absent, which still invalidates the cached query result.
        version++;
        Row r = rows.get(key);

        if (r == null)
            return false;
        if (count == 0L) {
            remove(key);

            return true;
        }

        // Search fields and collation key are reused since only count and last change move.
        rows.put(key, new Row(r.e.withCount(count, lastChange), r.lowerName, r.lowerNs, r.lowerMod, r.lowerTags, r.nameKey));

        // count & recency orders reshuffle, name & mod orders just refresh their row refs
        sorted.remove(Sort.COUNT);
        sorted.remove(Sort.RECENT);

        // Name and mod orders do not depend on count, so only their row references are swapped to
        // the new Row objects.
        if (sorted.containsKey(Sort.NAME))
            sorted.put(Sort.NAME, refresh(sorted.get(Sort.NAME)));

        if (sorted.containsKey(Sort.MOD))
            sorted.put(Sort.MOD, refresh(sorted.get(Sort.MOD)));

        return true;
    }

    /**
     * Rebuilds a cached order against the current map, order preserved.
     */
    private Row[] refresh(Row[] order) {
        Row[] out = new Row[order.length];

        // Assumes every key in the cached order is still present; removals clear sorted first, so
        // it holds.
        for (int i = 0; i < order.length; i++)
            out[i] = rows.get(order[i].e.key());

        return out;
    }

    public void remove(int key) {
        version++;
        if (rows.remove(key) != null)
            changedMembership();

        tooltips.remove(key);
    }

    public void clear() {
        version++;
        rows.clear();
        tooltips.clear();
        changedMembership();
    }

    private void changedMembership() {
        sorted.clear();
        groups = null;
        tabCounts = null;
    }

    public void setTooltip(int key, String text) {
        version++;

        // Tooltips for unindexed keys are dropped, keeping tooltips a subset of rows so
        // tooltipsPending never goes negative.
        if (rows.containsKey(key))
            tooltips.put(key, text.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether a tooltip text is stored for the key, empty texts included.
     */
    public boolean hasTooltip(int key) {
        return tooltips.containsKey(key);
    }

    /**
     * How many indexed kinds have no tooltip stored yet.
     */
    public int tooltipsPending() {
        // Relies on remove and clear dropping tooltips together with their rows.
        return rows.size() - tooltips.size();
    }

    /**
     * The matching keys in the sort's order, one representative per variant group when grouping.
     */
    public int[] query(Query q) {
        Term[] terms = parse(q.search());

        // narrowing re-check: a query that only narrows the previous one scans the last result only
        Row[] matched;
        int m = 0;
        Row[] last = lastMatched;

        // Reuse only applies with no mutation since the last query and the same tab, items,
        // recency, sort and direction; the last result is already filtered and ordered, so only
        // the terms need rechecking.
        if (last != null && lastQuery != null && lastVersion == version && sameView(lastQuery, q)
                && narrows(parse(lastQuery.search()), terms)) {

            matched = new Row[last.length];
            for (Row r : last)
                if (matches(r, terms))
                    matched[m++] = r;
        } else {
            Row[] order = order(q.sort());
            matched = new Row[order.length];

            // COUNT and RECENT are cached high to low, NAME and MOD A-Z; the other direction walks
            // the cached order backwards instead of keeping a second sorted array.
            boolean backwards = q.ascending() == (q.sort() == Sort.COUNT || q.sort() == Sort.RECENT);
            for (int i = 0; i < order.length; i++) {
                Row r = order[backwards ? order.length - 1 - i : i];
                // Cheap structural filters run before the string matching.
                if (!inTab(r.e, q.tab()) || (q.items() != null && !q.items().contains(r.e.itemId())) || r.e.lastChange() < q.recentSince() || !matches(r, terms))
                    continue;
                matched[m++] = r;
            }
        }

        lastQuery = q;
        // Trimmed copy so the next narrowing scan only visits actual matches.
        lastMatched = Arrays.copyOf(matched, m);
        lastVersion = version;

        int[] out = new int[m];
        int n = 0;
        // variant grouping, keep one representative per group — matched is already in sort order
        Set<Integer> seenGroups = q.groupVariants() ? new HashSet<>() : null;
        for (int i = 0; i < m; i++) {
            Row r = matched[i];
            int key = r.e.key();

            if (seenGroups != null && r.e.group() != 0) {
                if (!seenGroups.add(r.e.group()))
                    continue;

                key = members(r.e.group())[0]; // the group's lowest damage member
            }
            out[n++] = key;
        }

        return Arrays.copyOf(out, n);
    }

    private static boolean sameView(Query a, Query b) {
        // groupVariants and search are left out: grouping happens after matching, and search is
        // handled by narrows.
        return a.tab() == b.tab() && Objects.equals(a.items(), b.items()) && a.recentSince() == b.recentSince() && a.sort() == b.sort() && a.ascending() == b.ascending();
    }

    /**
     * True when every term of {@code before} is implied by at least one of {@code now} — any match of {@code now} then
     * matches {@code before}.
     */
    static boolean narrows(Term[] before, Term[] now) {
        for (Term b : before) {
            boolean implied = false;

            for (Term n : now) {
                // Substring containment: "iron" is implied by "ironbar" in the same field, since
                // any text holding "ironbar" holds "iron".
                if (n.field() == b.field() && n.text().contains(b.text())) {
                    implied = true;

                    break;
                }
            }

            if (!implied)
                return false;
        }

        return true;
    }

    /**
     * Drops the cached query — call when the match substrate itself changes.
     */
    void forgetLastQuery() {
        lastMatched = null;
        lastQuery = null;
    }

    private static boolean inTab(Entry e, int tab) {
        if (tab == ALL_TABS)
            return true;
        if (tab == NO_TAB)
            return e.tabs().length == 0;

        return Arrays.binarySearch(e.tabs(), tab) >= 0;
    }

    /**
     * A search term's field.
     */
    private enum Field { NAME, MOD, TAG, TOOLTIP }
    private record Term(Field field, String text) {}

    /**
     * Parses a query string into its AND-joined terms, {@code @mod #tag $tooltip} or plain name.
     */
    static Term[] parse(@Nullable String search) {
        // No terms means every row matches.
        if (search == null || search.isBlank())
            return new Term[0];

        List<Term> out = new ArrayList<>();

        for (String w : search.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
        	Field field = switch (w.charAt(0)) {
                case '@' -> Field.MOD;
                case '#' -> Field.TAG;
                case '$' -> Field.TOOLTIP;

                default -> Field.NAME;
            };

        	// A lone prefix such as "@" leaves empty text and adds no term.
        	String text = field == Field.NAME ? w : w.substring(1);
            if (!text.isEmpty())
                out.add(new Term(field, text));
        }

        return out.toArray(new Term[0]);
    }

    private boolean matches(Row r, Term[] terms) {
        for (Term t : terms) {
            boolean ok = switch (t.field()) {
                // The mod field matches either the namespace or the mod name.
                case MOD -> r.lowerNs.contains(t.text()) || r.lowerMod.contains(t.text());
                case TAG -> r.lowerTags.contains(t.text());
                case TOOLTIP -> {
                    // Kinds with no tooltip stored never match a tooltip term.
                    String tip = tooltips.get(r.e.key());
                    yield tip != null && tip.contains(t.text());
                }

                default -> r.lowerName.contains(t.text());
            };

            if (!ok)
                return false;
        }

        return true;
    }

    private Row[] order(Sort sort) {
        Row[] cached = sorted.get(sort);

        if (cached != null)
            return cached;

        List<Row> all = new ArrayList<>(rows.values());
        // by collation key, ties broken by the entry key
        Comparator<Row> byName = Comparator.comparing((Row r) -> r.nameKey).thenComparingInt(r -> r.e.key());

        Comparator<Row> c = switch (sort) {
            // Negated so larger counts come first; counts are never negative, so negation cannot
            // overflow.
            case COUNT -> Comparator.<Row>comparingLong(r -> -r.e.count()).thenComparing(byName);
            case NAME -> byName;
            case MOD -> Comparator.<Row, String>comparing(r -> r.lowerNs).thenComparing(byName);
            // Negating lastChange would overflow only at Long.MIN_VALUE.
            case RECENT -> Comparator.<Row>comparingLong(r -> -r.e.lastChange()).thenComparing(byName);
        };

        all.sort(c);

        Row[] arr = all.toArray(new Row[0]);
        sorted.put(sort, arr);

        return arr;
    }

    /**
     * The keys of a variant group, ascending by damage then key — the lowest damage member leads and represents the
     * group in results.
     */
    public int[] members(int group) {
        // Built lazily over all rows and cached until membership changes.
        if (groups == null) {
            Map<Integer, List<Entry>> byGroup = new HashMap<>();

            for (Row r : rows.values())
                if (r.e.group() != 0)
                    byGroup.computeIfAbsent(r.e.group(), gid -> new ArrayList<>()).add(r.e);

            Map<Integer, int[]> built = new HashMap<>();

            for (Map.Entry<Integer, List<Entry>> g : byGroup.entrySet()) {
                g.getValue().sort(Comparator.comparingInt(Entry::damage).thenComparingInt(Entry::key));
                built.put(g.getKey(), g.getValue().stream().mapToInt(Entry::key).toArray());
            }
            groups = built;
        }

        int[] m = groups.get(group);

        // Unknown groups return an empty array, never null.
        return m == null ? new int[0] : m;
    }

    /**
     * Every indexed key sharing {@code key}'s variant group, or just itself when standalone.
     */
    public int[] variantsOf(int key) {
        Entry e = get(key);

        if (e == null)
            return new int[0];
        if (e.group() == 0)
            return new int[]{key};

        int[] m = members(e.group());

        // Falls back to the key itself if the group map holds no members.
        return m.length == 0 ? new int[]{key} : m;
    }

    /**
     * How many indexed kinds belong to a tab, ALL_TABS for all of them, NO_TAB for the untabbed.
     */
    public int kindsIn(int tab) {
        if (tabCounts == null) {
            int max = -1;

            for (Row r : rows.values())
                for (int t : r.e.tabs())
                    max = Math.max(max, t);

            // Sized to the highest tab seen; with no tabs anywhere it is empty and every tab
            // counts zero.
            int[] counts = new int[max + 1];
            int none = 0;

            for (Row r : rows.values()) {
                // An entry is untabbed only when its tab array is empty; all others are counted
                // once per tab they list.
                if (r.e.tabs().length == 0)
                    none++;

                for (int t : r.e.tabs())
                    counts[t]++;
            }

            tabCounts = counts;
            noTabCount = none;
        }

        if (tab == NO_TAB)
            return noTabCount;

        if (tab == ALL_TABS)
            return rows.size();

        // Out-of-range tabs, including negatives other than the two sentinels, report zero.
        return tab >= 0 && tab < tabCounts.length ? tabCounts[tab] : 0;
    }
}
