package com.nortefen.server;

import com.nortefen.NortefenAttachments;
import com.nortefen.api.NortefenApi;
import com.nortefen.core.ledger.Account;
import com.nortefen.core.ledger.Cause;
import com.nortefen.core.ledger.Ledger;
import com.nortefen.core.ledger.Outcome;
import com.nortefen.core.ledger.Txn;
import com.nortefen.item.ItemKey;
import com.nortefen.mixin.CraftingMenuAccessor;
import com.nortefen.net.Net;
import com.nortefen.net.Payloads;
import com.nortefen.registry.NortefenRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Crafting, linked to the bank.
 *
 * <p>
 * While a player is linked, items placed into the crafting grid are taken from their banked stock
 * into a per-player grid escrow, and what the craft consumes or leaves behind is booked back out of
 * that escrow.
 */
public final class CraftLink {

    /**
     * Blocks around a player or crafting table in which a coffer counts as near: the default craft
     * radius, and the reach within which items are forwarded to the shared account.
     */
    static final int RADIUS = 8;
    /** How many ticks a computed source list stays cached, and how often clients are updated. */
    static final int RECHECK_TICKS = 10;
    /** Stacks per item counted. */
    static final int MAX_STACKS = 64;

    /** Client-side hook for recipe accounting; a no-op unless a client replaces it. */
    public static volatile BiConsumer<AbstractCraftingMenu, StackedItemContents> clientAccount = (m, c) -> {
    };

    private final NortefenServer s;

    CraftLink(NortefenServer s) {
        this.s = s;
    }

    private record Cached(AbstractContainerMenu menu, List<Account.Kind> sources, long until) {
    }

    /**
     * Last state sent to a player; equality with the new state skips the packet.
     */
    private record Sent(int containerId, boolean linked, Map<Integer, Integer> counts) {
    }

    /**
     * What the grid held before the player clicked the result, used to lay it out again.
     *
     * @param ids    the item key id per grid slot, {@code 0} for a slot that is not refilled
     * @param counts how many were in that slot
     */
    public record Pattern(int[] ids, int[] counts) {
    }

    /**
     * Keyed by player UUID and cleared in forget, so entries do not outlive a session.
     */
    private final Map<UUID, Cached> cache = new HashMap<>();
    private final Map<UUID, Sent> sent = new HashMap<>();

    /** The order in which banked stock is drawn on and returned to. */
    static final List<Account.Kind> ORDER = List.of(Account.Kind.PERSONAL, Account.Kind.SHARED);

    /** The order in which grid escrow is matched against what the grid still holds. */
    private static final List<Account.Kind> KEEP = List.of(Account.Kind.SHARED, Account.Kind.PERSONAL);

    /** The escrow account holding what a player's grid took from one source. */
    static Account gridEscrow(Player p, Account.Kind source) {
        // Escrow is kept apart per source so items go back to the account they came from.
        return Account.escrow(p.getUUID(), "grid", source);
    }

    /** The bank account behind a source. */
    private static Account bank(Player p, Account.Kind source) {
        return source == Account.Kind.PERSONAL ? Account.personal(p.getUUID()) : Account.SHARED;
    }

    /** Whether this menu is crafting out of the bank. */
    public boolean linked(ServerPlayer p, AbstractCraftingMenu m) {
        return !sources(p, m).isEmpty();
    }

    /**
     * The accounts this craft may draw from: personal, plus shared when the player may withdraw from
     * it and a coffer is near. Empty when the menu is not linked.
     */
    public List<Account.Kind> sources(ServerPlayer p, AbstractCraftingMenu m) {
        // No client hello on PROTOCOL, or no verified identity, means the grid is never linked.
        if (!s.handshakes().said(p) || !s.handshakes().verified(p))
            return List.of();
        NortefenConfig config = s.config();
        if (!config.craftLink())
            return List.of();
        // The inventory's 2x2 grid links only when the config allows it; other crafting menus
        // never link.
        if (!(m instanceof CraftingMenu)
                && !(m instanceof InventoryMenu && config.craftInventoryGrid()))
            return List.of();
        long now = p.level().getGameTime();
        Cached c = cache.get(p.getUUID());
        // Compared by reference, so opening a new menu recomputes at once even inside the cache
        // window.
        if (c != null && c.menu() == m && now < c.until())
            return c.sources();
        // Personal always comes first; shared is added only with withdraw permission and a coffer
        // in range.
        List<Account.Kind> sources = config.mayWithdrawShared(p)
                && nearShared(p, m, config.craftRadius())
                        ? ORDER : List.of(Account.Kind.PERSONAL);
        cache.put(p.getUUID(), new Cached(m, sources, now + RECHECK_TICKS));
        return sources;
    }

    /**
     * A crafting table is checked around its own position; an inventory grid around the player.
     */
    private static boolean nearShared(ServerPlayer p, AbstractCraftingMenu m, int radius) {
        // A table's access evaluates to false when it has no level or position, so no shared
        // source there.
        if (m instanceof CraftingMenu table)
            return ((CraftingMenuAccessor) table).nortefen$access()
                .evaluate((level, pos) -> nearCoffer(level, pos, radius), false);
        return nearCoffer(p.level(), p.blockPosition(), radius);
    }

    /** Whether a coffer lies within {@code radius} blocks of {@code pos}. */
    public static boolean nearCoffer(Level level, BlockPos pos, int radius) {
        if (!(level instanceof ServerLevel server))
            return false;
        // findClosest searches by square area, so the squared-distance filter narrows it to a
        // sphere.
        return server.getPoiManager().findClosest(h -> h.is(NortefenRegistry.COFFER_POI), pos, radius,
                        PoiManager.Occupancy.ANY)
                .filter(found -> found.distSqr(pos) <= (double) radius * radius)
                .isPresent();
    }

    /** Sends each player their link state and banked counts whenever they change. */
    void tick(int tickCount) {
        // Runs every RECHECK_TICKS ticks, the same as the cache lifetime, so each pass usually
        // sees fresh sources.
        if (tickCount % RECHECK_TICKS != 0)
            return;
        for (ServerPlayer p : s.server().getPlayerList().getPlayers()) {
            if (!s.handshakes().said(p))
                continue;
            AbstractContainerMenu open = p.containerMenu;
            // A non-crafting menu sends linked=false, which clears the client's link state.
            List<Account.Kind> sources = open instanceof AbstractCraftingMenu m
                    ? sources(p, m) : List.of();
            boolean linked = !sources.isEmpty();
            Map<Integer, Integer> counts = linked ? counts(p, sources) : Map.of();
            Sent now = new Sent(open.containerId, linked, counts);
            if (now.equals(sent.get(p.getUUID())))
                continue;
            sent.put(p.getUUID(), now);
            Net.send(p, new Payloads.CraftLink(open.containerId, linked, counts));
        }
    }

    void forget(UUID player) {
        cache.remove(player);
        sent.remove(player);
    }

    /** Registry item id to capped available count, for every plain item the player has banked. */
    private Map<Integer, Integer> counts(ServerPlayer p, List<Account.Kind> sources) {
        Map<Integer, Integer> out = new HashMap<>();
        for (Map.Entry<Item, Integer> e : s.keys().plainKeys().entrySet()) {
            long have = available(p, sources, e.getValue());
            if (have <= 0)
                continue;
            // Keyed by the registry's numeric item id, not the ledger key, so the client can match
            // its own items.
            out.put(BuiltInRegistries.ITEM.getId(e.getKey()), clamp(e.getKey(), have));
        }
        return out;
    }

    /** A key's balance summed across the sources, saturating at {@link Long#MAX_VALUE}. */
    private long available(ServerPlayer p, List<Account.Kind> sources, int key) {
        Ledger ledger = s.store().ledger();
        long have = 0;
        for (Account.Kind source : sources) {
            long b = ledger.balance(bank(p, source), key);
            // Saturating add: with have = MAX-5 and b = 10 the sum stays at Long.MAX_VALUE instead
            // of wrapping negative.
            have = have > Long.MAX_VALUE - b ? Long.MAX_VALUE : have + b;
        }
        return have;
    }

    /** Caps a count at MAX_STACKS stacks of the item. */
    private static int clamp(Item item, long have) {
        // Item max stack size times 64, e.g. 64 * 64 = 4096 for most items, which keeps the count
        // within int.
        return (int) Math.min(have, (long) item.getDefaultMaxStackSize() * MAX_STACKS);
    }

    /** Adds the player's banked plain items to the recipe finder's contents. */
    public void account(ServerPlayer p, AbstractCraftingMenu m, StackedItemContents contents) {
        List<Account.Kind> sources = sources(p, m);
        if (sources.isEmpty())
            return;
        for (Map.Entry<Item, Integer> e : s.keys().plainKeys().entrySet()) {
            long have = available(p, sources, e.getValue());
            if (have > 0)
                contents.accountStack(new ItemStack(e.getKey(), clamp(e.getKey(), have)), Integer.MAX_VALUE);
        }
    }

    /**
     * Moves up to {@code count} of {@code item} from the bank into {@code slot}, limited to what fits
     * in one stack there.
     *
     * @return how many of {@code count} were not moved, or {@code -2} when nothing was moved from the
     *         bank
     */
    public int moveToGrid(ServerPlayer p, Slot slot, Holder<Item> item, int count) {
        if (!(p.containerMenu instanceof AbstractCraftingMenu m))
            return -2;
        List<Account.Kind> sources = sources(p, m);
        if (sources.isEmpty())
            return -2;
        OptionalInt id = s.keys().plainId(item.value());
        if (id.isEmpty())
            return -2;
        ItemStack target = slot.getItem();
        // Only an empty slot or a plain stack of the same item with no component changes can be
        // topped up.
        if (!target.isEmpty() && (!target.is(item) || !target.getComponentsPatch().isEmpty()))
            return -2;
        Ledger ledger = s.store().ledger();
        // Room in the slot's stack: with max 64, 10 held and count 100, at most 54 move.
        int left = Math.min(count, item.value().getDefaultMaxStackSize() - target.getCount());
        int moved = 0;
        for (Account.Kind source : sources) {
            // Personal is drained before shared; each source gives at most its balance.
            int n = (int) Math.min(left, ledger.balance(bank(p, source), id.getAsInt()));
            if (n <= 0)
                continue;
            Outcome o = ledger.apply(Txn.move(Cause.ESCROW_OUT, bank(p, source), gridEscrow(p, source),
                    id.getAsInt(), n));
            // A refused transfer ends the loop; whatever earlier sources moved still goes into the
            // slot.
            if (!o.ok())
                break;
            moved += n;
            left -= n;
        }
        // -2 tells the caller nothing came from the bank, unlike 0, which means everything
        // requested moved.
        if (moved <= 0)
            return -2;
        if (target.isEmpty())
            slot.set(new ItemStack(item, moved));
        else
            target.grow(moved);
        return count - moved;
    }

    /**
     * Returns a grid stack to the bank as far as grid escrow covers it, hands the rest to vanilla,
     * and banks whatever vanilla could not place.
     */
    public void placeBack(Inventory inv, ItemStack stack, Consumer<ItemStack> vanilla) {
        if (!(inv.player instanceof ServerPlayer p) || stack.isEmpty()
                || NortefenApi.isFenced(p)) {
            vanilla.accept(stack);
            return;
        }
        Ledger ledger = s.store().ledger();
        OptionalInt id = s.keys().existing(ItemKey.of(stack));
        // Only as much as grid escrow holds goes back to the bank; personal escrow is settled
        // first.
        for (Account.Kind source : ORDER) {
            if (id.isEmpty() || stack.isEmpty())
                break;
            int n = (int) Math.min(ledger.balance(gridEscrow(p, source), id.getAsInt()), stack.getCount());
            if (n > 0
                    && ledger.record(Txn.move(Cause.ESCROW_BACK, gridEscrow(p, source),
                            bank(p, source), id.getAsInt(), n)).ok())
                stack.shrink(n);
        }
        // The remainder goes through vanilla, which may place part or all of it by shrinking the
        // stack.
        if (!stack.isEmpty())
            vanilla.accept(stack);
        // What vanilla could not place is deposited to personal through the inventory account
        // rather than dropped.
        if (!stack.isEmpty()) {
            OptionalInt own = s.keys().idFor(ItemKey.of(stack));
            if (own.isPresent() && ledger.record(Txn.move(Cause.DEPOSIT, Account.inventory(p.getUUID()),
                    Account.personal(p.getUUID()), own.getAsInt(), stack.getCount())).ok())
                stack.setCount(0);
        }
    }

    /**
     * Whether the grid may be emptied into the bank: the menu is linked, the ledger is not frozen and
     * every non-empty slot holds something the bank can key.
     */
    public boolean canClear(ServerPlayer p, List<Slot> grid) {
        if (!(p.containerMenu instanceof AbstractCraftingMenu m) || !linked(p, m))
            return false;
        // A frozen ledger would refuse the deposits, so the grid is left alone.
        if (s.store().ledger().frozen() != null)
            return false;
        for (Slot slot : grid) {
            if (slot.getItem().isEmpty())
                continue;
            // One unkeyable item blocks the whole clear, so the grid is never half-emptied.
            if (s.keys().idFor(ItemKey.of(slot.getItem())).isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Records how many of each escrowed key the grid holds before a result is taken, or {@code null}
     * when nothing is escrowed.
     */
    public @Nullable Map<Integer, Integer> beforeTake(Player player, CraftingContainer grid) {
        if (!(player instanceof ServerPlayer p))
            return null;
        Map<Integer, Integer> out = new HashMap<>();
        for (Account.Kind source : ORDER)
            for (int key : s.store().ledger().balances(gridEscrow(p, source)).keySet())
                out.put(key, countIn(grid.getItems(), key));
        // null tells afterTake there is no escrow to settle, so it does no work.
        return out.isEmpty() ? null : out;
    }

    /** Books what the craft consumed out of grid escrow, personal first. */
    public void afterTake(Player player, CraftingContainer grid, @Nullable Map<Integer, Integer> before) {
        if (before == null || !(player instanceof ServerPlayer p)) {
            return;
        }
        Ledger ledger = s.store().ledger();
        for (Map.Entry<Integer, Integer> e : before.entrySet()) {
            // Consumption is the drop in grid count: 5 before and 3 after books 2 out of escrow to
            // the world.
            long consumed = (long) e.getValue() - countIn(grid.getItems(), e.getKey());
            for (Account.Kind source : ORDER) {
                long n = Math.min(consumed, ledger.balance(gridEscrow(p, source), e.getKey()));
                // A failed booking skips that source and leaves consumed as it is, so the next
                // source tries the full amount.
                if (n <= 0
                        || !ledger.record(Txn.move(Cause.CRAFT, gridEscrow(p, source), Account.WORLD,
                                e.getKey(), n)).ok())
                    continue;
                consumed -= n;
            }
        }
    }

    /**
     * Snapshots the grid as a refill pattern before a pickup, quick-move or swap on the result slot,
     * when the player wants refills and the menu is linked.
     */
    public @Nullable Pattern beforeClick(ServerPlayer p, AbstractContainerMenu menu, int slotIndex,
            ContainerInput input) {
        // Only clicks on the result slot snapshot a pattern; other slots are not refill triggers.
        if (!(menu instanceof AbstractCraftingMenu m) || slotIndex != m.getResultSlot().index) {
            return null;
        }
        if (input != ContainerInput.PICKUP && input != ContainerInput.QUICK_MOVE && input != ContainerInput.SWAP)
            return null;
        if (!NortefenAttachments.prefs(p).refillGrid() || !linked(p, m))
            return null;
        List<Slot> grid = m.getInputGridSlots();
        int[] ids = new int[grid.size()];
        int[] counts = new int[grid.size()];
        for (int i = 0; i < grid.size(); i++) {
            ItemStack st = grid.get(i).getItem();
            // Stacks with component changes or no plain key stay as id 0 and are not refilled.
            if (st.isEmpty() || !st.getComponentsPatch().isEmpty())
                continue;
            OptionalInt id = s.keys().plainId(st.getItem());
            if (id.isEmpty())
                continue;
            ids[i] = id.getAsInt();
            counts[i] = st.getCount();
        }
        return new Pattern(ids, counts);
    }

    /** Reconciles grid escrow after a click on a crafting menu, then refills from the pattern if any. */
    public void afterClick(ServerPlayer p, AbstractContainerMenu menu, @Nullable Pattern pattern) {
        if (!(menu instanceof AbstractCraftingMenu m)) {
            return;
        }
        // Reconciliation runs before refill so refill's escrow moves are not mistaken for items
        // taken out of the grid.
        reconcile(p, m);
        if (pattern != null)
            refill(p, m, pattern);
    }

    /**
     * Moves grid escrow that the grid no longer holds to the player's inventory account, keeping
     * shared escrow first.
     */
    public void reconcile(ServerPlayer p, AbstractCraftingMenu m) {
        Ledger ledger = s.store().ledger();
        Map<Integer, Long> keys = new HashMap<>();
        // putAll only gathers the key set; each key's balance is read again per source below.
        for (Account.Kind source : KEEP)
            keys.putAll(ledger.balances(gridEscrow(p, source)));
        if (keys.isEmpty())
            return;
        List<ItemStack> items = m.getInputGridSlots().stream().map(Slot::getItem).toList();
        for (int key : keys.keySet()) {
            // Grid count is matched against shared escrow first, so surplus leaves personal escrow
            // first.
            long room = countIn(items, key);
            for (Account.Kind source : KEEP) {
                long held = ledger.balance(gridEscrow(p, source), key);
                // Escrow above what the grid holds was taken by the player: 6 held, 4 in the grid
                // means 2 move to inventory.
                long kept = Math.min(held, room);
                room -= kept;
                long gone = held - kept;
                if (gone > 0) {
                    ledger.record(Txn.move(Cause.ESCROW_TAKEN, gridEscrow(p, source),
                            Account.inventory(p.getUUID()), key, gone));
                }
            }
        }
    }

    /** Tops the grid back up to the pattern from the bank, stopping at the first refused transfer. */
    private void refill(ServerPlayer p, AbstractCraftingMenu m, Pattern pattern) {
        Ledger ledger = s.store().ledger();
        List<Account.Kind> sources = sources(p, m);
        List<Slot> grid = m.getInputGridSlots();
        for (int i = 0; i < grid.size() && i < pattern.ids().length; i++) {
            int id = pattern.ids()[i];
            if (id == 0)
                continue;
            Slot slot = grid.get(i);
            ItemStack cur = slot.getItem();
            ItemKey key = s.keys().key(id);
            // Skips a slot that now holds a different item, so refill never overwrites the
            // player's stack.
            if (key == null || !cur.isEmpty() && !key.matches(cur))
                continue;
            // Can be zero or negative when the slot already has as many as the pattern; then no
            // source gives anything.
            int want = pattern.counts()[i] - cur.getCount();
            int got = 0;
            boolean refused = false;
            for (Account.Kind source : sources) {
                int n = (int) Math.min(want - got, ledger.balance(bank(p, source), id));
                if (n <= 0)
                    continue;
                if (!ledger.apply(Txn.move(Cause.ESCROW_OUT, bank(p, source), gridEscrow(p, source), id, n))
                        .ok()) {
                    refused = true;
                    break;
                }
                got += n;
            }
            if (got > 0)
                slot.set(cur.isEmpty() ? key.toStack(got) : cur.copyWithCount(cur.getCount() + got));
            // A refusal stops all later slots too, but this slot still keeps what it got.
            if (refused)
                break;
        }
    }

    /**
     * Banks a stack that would otherwise be dropped, when the player has a linked crafting menu open.
     *
     * @return whether the stack was banked and emptied
     */
    public boolean bankInsteadOfDrop(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer p) || stack.isEmpty()
                || !(p.containerMenu instanceof AbstractCraftingMenu m) || !linked(p, m)) {
            return false;
        }
        OptionalInt id = s.keys().idFor(ItemKey.of(stack));
        if (id.isEmpty()) {
            return false;
        }
        // Counted as a craft that moves items from the world straight into personal; emptied only
        // if the ledger accepts.
        if (!s.store().ledger()
                .apply(Txn.move(Cause.CRAFT, Account.WORLD, Account.personal(p.getUUID()), id.getAsInt(),
                        stack.getCount()))
                .ok()) {
            return false;
        }
        stack.setCount(0);
        return true;
    }

    /**
     * Returns escrowed grid items to the bank account they came from, removing them from the grid,
     * up to each escrow balance.
     */
    public void returnGrid(Player player, CraftingContainer grid) {
        if (!(player instanceof ServerPlayer p)) {
            return;
        }
        Ledger ledger = s.store().ledger();
        for (Account.Kind source : ORDER) {
            Account escrow = gridEscrow(p, source);
            // Copied because recording moves out of escrow changes the live balances during
            // iteration.
            for (Map.Entry<Integer, Long> e : Map.copyOf(ledger.balances(escrow)).entrySet()) {
                ItemKey key = s.keys().key(e.getKey());
                long left = e.getValue();
                // A null key skips this escrow entry, leaving its balance untouched.
                for (int i = 0; i < grid.getContainerSize() && left > 0 && key != null; i++) {
                    ItemStack st = grid.getItem(i);
                    if (st.isEmpty() || !key.matches(st))
                        continue;
                    int n = (int) Math.min(left, st.getCount());
                    // The ledger is booked before the grid changes, so a refused move leaves the
                    // items in place.
                    if (!ledger.record(Txn.move(Cause.ESCROW_BACK, escrow, bank(p, source),
                            e.getKey(), n)).ok())
                        break;
                    grid.removeItem(i, n);
                    left -= n;
                }
            }
        }
    }

    private int countIn(List<ItemStack> items, int keyId) {
        ItemKey key = s.keys().key(keyId);
        if (key == null) {
            return 0;
        }
        int n = 0;
        for (ItemStack st : items)
            if (!st.isEmpty() && key.matches(st))
                n += st.getCount();
        return n;
    }
}
