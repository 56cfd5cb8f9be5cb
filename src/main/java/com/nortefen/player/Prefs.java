/*
 * Immutable per-player settings: five on/off switches, three string rule lists (keep, forward,
 * ignore) and a list of favourite item ids. CODEC reads and writes saved data, and STREAM_CODEC
 * carries the same fields over the network. Every instance goes through the compact constructor,
 * which dedupes and caps each list, so decoded values and the copies returned by the with* and
 * toggle methods stay within MAX_LIST. Changes never mutate; each returns a new Prefs.
 */
package com.nortefen.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record Prefs(
        boolean autoCollect, boolean magnet, boolean refillGrid, boolean refillHotbar, boolean autoForward,
        List<String> keep, List<String> forward, List<String> ignore, List<Identifier> favourites) {

    /** Per-list cap on rules and favourites. */
    public static final int MAX_LIST = 512;

    /**
     * Refills on, everything else off or empty; these are the same values the CODEC falls back to
     * for missing fields.
     */
    public static final Prefs DEFAULT = new Prefs(
            false, false, true, true, false, List.of(), List.of(), List.of(), List.of());

    /**
     * Each field is optional with the same default as DEFAULT, so an empty map decodes to a value
     * equal to DEFAULT and older data missing a field still loads.
     */
    public static final Codec<Prefs> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("autoCollect", false).forGetter(Prefs::autoCollect),
            Codec.BOOL.optionalFieldOf("magnet", false).forGetter(Prefs::magnet),
            Codec.BOOL.optionalFieldOf("refillGrid", true).forGetter(Prefs::refillGrid),
            Codec.BOOL.optionalFieldOf("refillHotbar", true).forGetter(Prefs::refillHotbar),
            Codec.BOOL.optionalFieldOf("autoForward", false).forGetter(Prefs::autoForward),
            Codec.STRING.listOf().optionalFieldOf("keep", List.of()).forGetter(Prefs::keep),
            Codec.STRING.listOf().optionalFieldOf("forward", List.of()).forGetter(Prefs::forward),
            Codec.STRING.listOf().optionalFieldOf("ignore", List.of()).forGetter(Prefs::ignore),
            Identifier.CODEC.listOf().optionalFieldOf("favourites", List.of()).forGetter(Prefs::favourites)
    ).apply(i, Prefs::new));

    /**
     * Each rule string is limited to 256 UTF-8 characters, and a list count above MAX_LIST is
     * rejected by the list codec.
     */
    private static final StreamCodec<ByteBuf, List<String>> RULES = ByteBufCodecs.stringUtf8(256)
            .apply(ByteBufCodecs.list(MAX_LIST));

    /**
     * The argument order is the wire order, so both sides must build this codec identically; the
     * favourites list uses the same MAX_LIST limit as the rule lists.
     */
    public static final StreamCodec<ByteBuf, Prefs> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Prefs::autoCollect,
            ByteBufCodecs.BOOL, Prefs::magnet,
            ByteBufCodecs.BOOL, Prefs::refillGrid,
            ByteBufCodecs.BOOL, Prefs::refillHotbar,
            ByteBufCodecs.BOOL, Prefs::autoForward,
            RULES, Prefs::keep,
            RULES, Prefs::forward,
            RULES, Prefs::ignore,
            Identifier.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_LIST)), Prefs::favourites,
            Prefs::new
    );

    /** Deduplicates every list and caps it at MAX_LIST entries, keeping the first ones. */
    public Prefs {
        // Also runs for the decoded and copied lists, so the cap holds however a Prefs is built.
        keep = bounded(keep);
        forward = bounded(forward);
        ignore = bounded(ignore);
        favourites = bounded(favourites);
    }

    /**
     * LinkedHashSet keeps first-seen order: [a, b, a, c] becomes [a, b, c], and 600 distinct
     * entries keep the first 512. List.copyOf yields an unmodifiable list and throws on a null
     * list or null element.
     */
    private static <T> List<T> bounded(List<T> ids) {
        Set<T> unique = new LinkedHashSet<>(ids);
        return List.copyOf(unique.size() > MAX_LIST ? new ArrayList<>(unique).subList(0, MAX_LIST) : unique);
    }

    /**
     * Each with* copies every other field unchanged; the lists pass through bounded() again.
     */
    public Prefs withAutoCollect(boolean on)  { return new Prefs(on, magnet, refillGrid, refillHotbar, autoForward, keep, forward, ignore, favourites); }
    public Prefs withMagnet(boolean on)       { return new Prefs(autoCollect, on, refillGrid, refillHotbar, autoForward, keep, forward, ignore, favourites); }
    public Prefs withRefillGrid(boolean on)   { return new Prefs(autoCollect, magnet, on, refillHotbar, autoForward, keep, forward, ignore, favourites); }
    public Prefs withRefillHotbar(boolean on) { return new Prefs(autoCollect, magnet, refillGrid, on, autoForward, keep, forward, ignore, favourites); }
    public Prefs withAutoForward(boolean on)  { return new Prefs(autoCollect, magnet, refillGrid, refillHotbar, on, keep, forward, ignore, favourites); }

    /** Rules match by exact item id ("minecraft:coal") or tag ("#minecraft:logs"). */
    public Rule ruleOf(String entry) {
        // If an entry sits in several lists (possible in decoded data), IGNORE wins over KEEP, and
        // KEEP over FORWARD.
        if (ignore.contains(entry)) return Rule.IGNORE;
        if (keep.contains(entry)) return Rule.KEEP;
        if (forward.contains(entry)) return Rule.FORWARD;
        return Rule.NONE;
    }

    /**
     * The entry is removed from all three lists first, so it ends up in at most one, and NONE
     * simply clears it. If the target list is full, the whole change is dropped: an entry in keep
     * moved to a full forward list stays KEEP.
     */
    public Prefs withRule(String entry, Rule rule) {
        List<String> k = new ArrayList<>(keep);
        List<String> f = new ArrayList<>(forward);
        List<String> g = new ArrayList<>(ignore);
        k.remove(entry);
        f.remove(entry);
        g.remove(entry);
        List<String> target = switch (rule) {
            case KEEP -> k;
            case FORWARD -> f;
            case IGNORE -> g;
            case NONE -> null;
        };
        if (target != null) {
            if (target.size() >= MAX_LIST) return this; // capped — refuse silently, never grow unbounded
            target.add(entry);
        }
        return new Prefs(autoCollect, magnet, refillGrid, refillHotbar, autoForward, k, f, g, favourites);
    }

    public boolean isFavourite(Identifier item) {
        return favourites.contains(item);
    }

    /**
     * List.remove returns true when the id was present, which turns the toggle off; otherwise the
     * id is appended unless the list is already at MAX_LIST.
     */
    public Prefs toggleFavourite(Identifier item) {
        List<Identifier> next = new ArrayList<>(favourites);
        if (!next.remove(item)) {
            if (next.size() >= MAX_LIST) return this; // capped — refuse silently, never grow unbounded
            next.add(item);
        }
        return new Prefs(autoCollect, magnet, refillGrid, refillHotbar, autoForward, keep, forward, ignore, next);
    }
}
