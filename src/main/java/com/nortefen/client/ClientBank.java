package com.nortefen.client;

import com.nortefen.core.view.ViewIndex;
import com.nortefen.net.Payloads;
import com.nortefen.player.Prefs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.jspecify.annotations.Nullable;

/**
 * Client-side mirror of the two accounts' views, fed from the server's payloads.
 * Unknown entries simply render nothing.
 */
public final class ClientBank {

    public static final ClientBank INSTANCE = new ClientBank();

    /** Time budget per client tick for building tooltip text. */
    private static final long TOOLTIP_NANOS_PER_TICK = 2_000_000L;

    /**
     * Index 0 and 1 are the two accounts' views; onCatalog drops any account number outside this
     * range.
     */
    private final ViewIndex[] views = new ViewIndex[2];
    private final Map<Integer, ItemStack> items = new HashMap<>();
    /** Full item bodies received on request. */
    private final Map<Integer, ItemStack> bodies = new HashMap<>();
    private final Set<Integer> heavy = new HashSet<>();
    private final Set<Integer> requested = new HashSet<>();
    /** Heavy items the server marked too big: no body will arrive. */
    private final Set<Integer> tooBig = new HashSet<>();
    private final Map<Integer, String> names = new HashMap<>();
    /** Tooltip text per catalog id, filled lazily. */
    private final Map<Integer, String> tooltips = new HashMap<>();
    private final Deque<Integer> tooltipQueue = new ArrayDeque<>();
    /** Variant-group keys, bucketed by the hash of the undamaged stack. */
    private final Map<Integer, List<GroupKey>> groups = new HashMap<>();
    private int groupIds;
    private boolean welcomed;
    /** Whether the server's last Welcome verified identity; default true. */
    private boolean identityVerified = true;
    private Prefs prefs = Prefs.DEFAULT;
    /** Favourites mirrored as id strings. */
    private Set<String> favourites = Set.of();
    /** Bumped on every change the open screens must re-apply. */
    private int version;

    private ClientBank() {
        // The constructor reuses reset so that the first state and every reconnect state are the
        // same.
        reset();
    }

    public void reset() {
        Locale locale = Locale.getDefault();
        views[0] = new ViewIndex(locale);
        views[1] = new ViewIndex(locale);
        items.clear();
        bodies.clear();
        heavy.clear();
        requested.clear();
        tooBig.clear();
        names.clear();
        tooltips.clear();
        tooltipQueue.clear();
        groups.clear();
        // identityVerified is left as is here; only the next Welcome changes it.
        welcomed = false;
        prefs = Prefs.DEFAULT;
        favourites = Set.of();
        // Bumping the version makes open screens re-read everything after a reset.
        version++;
        CreativeTabIndex.invalidate();
    }

    public void onWelcome(Payloads.Welcome w) {
        // Welcome counts only for PROTOCOL, the number this client sends in Hello; any other
        // protocol leaves the client unwelcomed.
        welcomed = w.protocol() == Payloads.PROTOCOL;
        identityVerified = w.identityVerified();
    }

    public boolean welcomed() {
        return welcomed;
    }
    /** Whether the server reported the player's identity as verified. */
    public boolean identityVerified() {
        return identityVerified;
    }

    /** Replaces the mirrored preferences. */
    public void onPrefs(Payloads.PrefsSync p) {
        prefs = p.prefs();
        favourites = prefs.favourites().stream()
                .map(Identifier::toString)
                .collect(Collectors.toUnmodifiableSet());
        version++;
    }

    public Prefs prefs() {
        return prefs;
    }

    /** {@code "ns:path"} strings of the favourited items. */
    public Set<String> favourites() {
        return favourites;
    }

    public void onCatalog(Payloads.Catalog c) {
        if (c.account() < 0 || c.account() >= views.length) return;
        ViewIndex view = views[c.account()];
        if (c.reset()) view.clear();
        // Server timestamps are moved onto the client clock by the difference of the two clocks,
        // e.g. client 1000 and server 900 gives offset 100.
        long offset = System.currentTimeMillis() - c.serverNow();
        for (Payloads.Entry e : c.entries()) {
            // New entries carry the item; count-only updates for unknown ids are ignored.
            if (!e.item().isEmpty()) {
                // Stored with count 1 so the cached stack is an identity only; counts live in the
                // view.
                items.put(e.netId(), e.item().copyWithCount(1));
                if (e.heavy()) heavy.add(e.netId());
                // Queue tooltip text for ids not rendered yet.
                if (!tooltips.containsKey(e.netId())) tooltipQueue.add(e.netId());
            }
            ItemStack item = items.get(e.netId());
            if (item == null) continue;
            // Zero means "no change time" and stays zero instead of being shifted by the offset.
            long changed = e.lastChange() == 0 ? 0 : e.lastChange() + offset;
            // A count of zero or less removes the entry; an entry the view does not have yet is
            // built in full and gets any cached tooltip.
            if (e.count() <= 0) view.remove(e.netId());
            else if (!view.updateCount(e.netId(), e.count(), changed)) {
                view.put(entry(e.netId(), item, e.count(), changed));
                String tip = tooltips.get(e.netId());
                if (tip != null) view.setTooltip(e.netId(), tip);
            }
        }
        version++;
    }

    private ViewIndex.Entry entry(int id, ItemStack item, long count, long changed) {
        // Names are cached per id on first sight; later stacks with the same id keep the first
        // name.
        String name = names.computeIfAbsent(id, k -> item.getHoverName().getString());
        Identifier itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
        String ns = itemId.getNamespace();
        String mod = "minecraft".equals(ns)
                ? "Minecraft"
                : FabricLoader.getInstance().getModContainer(ns)
                        .map(m -> m.getMetadata().getName())
                        .orElse(ns);
        String tags = item.typeHolder().tags()
                .map(t -> t.location().toString())
                .collect(Collectors.joining(" "));
        // Identity without durability: worn copies of a tool share one group.
        int group = item.isDamageableItem() ? variantGroup(item) : 0;
        return new ViewIndex.Entry(id, name, ns, mod, itemId.toString(), CreativeTabIndex.get().tabsOf(item.getItem()), tags, group, item.getDamageValue(), count, changed);
    }

    /**
     * Stable group id for a damageable stack: the stack with damage zeroed, compared
     * by item and components within its hash bucket. Display-only.
     */
    private int variantGroup(ItemStack item) {
        ItemStack undamaged = item.copyWithCount(1);
        undamaged.set(DataComponents.DAMAGE, 0);
        // Hash collisions are resolved by exact item-and-component comparison within the bucket.
        List<GroupKey> bucket = groups.computeIfAbsent(ItemStack.hashItemAndComponents(undamaged), h -> new ArrayList<>());
        for (GroupKey g : bucket)
            if (ItemStack.isSameItemSameComponents(g.prototype(), undamaged)) return g.id();
        // Group ids start at 1 and only grow for the session, so 0 never clashes with a real
        // group.
        GroupKey g = new GroupKey(undamaged, ++groupIds);
        bucket.add(g);
        return g.id();
    }

    private record GroupKey(ItemStack prototype, int id) {}

    /** True when this entry wants a component body we don't have. */
    public boolean awaitingBody(int netId) {
        // Waiting only while heavy, no body yet, and not marked too big, so a too-big id is never
        // requested again.
        return heavy.contains(netId) && !bodies.containsKey(netId) && !tooBig.contains(netId);
    }

    /** The server has marked this item oversized: nothing can ever be fetched for it. */
    public boolean bodyTooBig(int netId) {
        return tooBig.contains(netId);
    }

    /** Requests full bodies for any heavy entries in {@code netIds}, in batches of 16. */
    public void requestBodies(Collection<Integer> netIds) {
        List<Integer> ask = new ArrayList<>();
        for (int id : netIds)
            if (awaitingBody(id) && requested.add(id)) ask.add(id);
        // Batches of 16, e.g. 35 ids are sent as 16, 16 and 3.
        for (int i = 0; i < ask.size(); i += Payloads.MAX_BODY_REQUEST)
            ClientPlayNetworking.send(
                    new Payloads.BodyRequest(ask.subList(i, Math.min(ask.size(), i + Payloads.MAX_BODY_REQUEST))));
    }

    public void onBody(Payloads.Body b) {
        if (b.tooBig()) tooBig.add(b.netId());
        else if (!b.item().isEmpty()) {
            bodies.put(b.netId(), b.item().copyWithCount(1));
            // A new body replaces the tooltip text; rebuild it first.
            tooltips.remove(b.netId());
            // Put at the front so the replaced tooltip is rebuilt before older queued ids.
            tooltipQueue.addFirst(b.netId());
        }
        version++;
    }

    /**
     * Builds tooltip text for queued ids within a per-tick time budget and caches it
     * as plain strings.
     */
    public void tickTooltips() {
        if (tooltipQueue.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Item.TooltipContext context = Item.TooltipContext.of(mc.level);
        // About 2 ms per tick; anything left stays queued for the next tick.
        long deadline = System.nanoTime() + TOOLTIP_NANOS_PER_TICK;
        boolean any = false;
        while (!tooltipQueue.isEmpty() && System.nanoTime() < deadline) {
            int id = tooltipQueue.poll();
            ItemStack item = item(id);
            // Skips ids already built, so an id queued twice is built once.
            if (item == null || tooltips.containsKey(id)) continue;
            String text;
            try {
                text = item.getTooltipLines(context, mc.player, TooltipFlag.NORMAL).stream()
                        .map(Component::getString)
                        .collect(Collectors.joining("\n"));
            } catch (RuntimeException e) {
                // A misbehaving item must not kill the client tick: fall back to the name alone.
                text = item.getHoverName().getString();
            }
            tooltips.put(id, text);
            // Both views get the text, since one id can be shown in either account.
            for (ViewIndex v : views) v.setTooltip(id, text);
            any = true;
        }
        if (any) version++;
    }

    /** Shows a server refusal in the action bar. */
    public void onActFail(Payloads.ActFail f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Wire code → lang key. Unknown codes show the raw code.
        String key = "nortefen.reason." + f.code().toLowerCase(Locale.ROOT);
        mc.player.sendOverlayMessage(Component.translatableWithFallback(key, f.code()));
    }

    public ViewIndex view(int account) {
        return views[account];
    }

    public @Nullable ItemStack item(int netId) {
        // A received full body takes precedence over the light catalog stack.
        ItemStack body = bodies.get(netId);
        return body != null ? body : items.get(netId);
    }

    public int version() {
        return version;
    }
}
