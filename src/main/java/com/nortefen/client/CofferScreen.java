package com.nortefen.client;

import com.nortefen.core.text.CompactCount;
import com.nortefen.core.view.ViewIndex;
import com.nortefen.menu.CofferLayout;
import com.nortefen.menu.CofferMenu;
import com.nortefen.net.Payloads.Act;
import com.nortefen.net.Payloads.Op;
import com.nortefen.player.Prefs;
import com.nortefen.player.Rule;
import com.nortefen.registry.NortefenRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.anti_ad.mc.ipn.api.IPNPlayerSideOnly;
import org.joml.Vector2i;
import org.jspecify.annotations.Nullable;

@IPNPlayerSideOnly
public final class CofferScreen extends AbstractContainerScreen<CofferMenu> {

    private static final int TOOLTIP_GAP = 6;
    private static final Component SEPARATOR =
            Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY);
    private static final int TAB_ALL = -1, TAB_RECENT = -2,
            TAB_FAVOURITES = -3, TAB_OTHER = -4, TAB_FIRST_TIME = Integer.MIN_VALUE;
    /** "New" is anything stored in the last half hour. */
    private static final long RECENT_MS = 30L * 60 * 1000;
    private static final int TAB_W = 22;
    /** Sticky tab survives reopening the screen. */
    private static int lastTab = TAB_FIRST_TIME;
    /** ...and so does the sort the user left it on. */
    private static ViewIndex.Sort lastSort = ViewIndex.Sort.COUNT;
    private static boolean lastAscending = false;
    /** Side tabs pinned to the left edge: store select, controls handbook. */
    private static final int SIDE_W = 24, SIDE_TAB_H = 22;

    /** 20px toggle boxes. */
    private static final int TOGGLE = 20;

    private final CofferLayout layout;
    private int account;
    private final List<Integer> tabIds = new ArrayList<>();
    private EditBox search;
    private Button sortButton;
    private Button directionButton;
    private Button sendButton;
    private Button depositButton;
    private int tabPage;
    private int tab;
    private ViewIndex.Sort sort = lastSort;
    private boolean ascending = lastAscending;
    private int scrollRow;
    private int[] results = new int[0];
    private long resultItems;                 // total items matching, headline
    private int seenVersion = -1, seq;
    private boolean draggingScrollbar;
    private boolean showingControls;
    private int hoveredKey;
    /** Variant flyout: an open stack's variants. */
    private int @Nullable [] strip;
    private int stripCell;
    private int resultKinds;                  // kinds matching, headline
    private int hoveredCell = -1;

    // Side-tab hit detection returns these.
    private static final int SIDE_NONE = 0, SIDE_SHARED = 1, SIDE_PERSONAL = 2,
            SIDE_AUTO = 3, SIDE_MAGNET = 4, SIDE_REFILL = 5, SIDE_HOTBAR = 6,
            SIDE_FORWARD = 7, SIDE_CONTROLS = 8;
    /** Tabs above the toggles: the two stores and the controls handbook. */
    private static final int SIDE_TABS = 3;

    /** The small status toggles stacked under the side tabs. */
    private static final int[] TOGGLES = {
            SIDE_AUTO, SIDE_MAGNET, SIDE_REFILL, SIDE_HOTBAR, SIDE_FORWARD
    };

    public CofferScreen(CofferMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, menu.layout().imageWidth(), menu.layout().imageHeight());
        layout = menu.layout();
        account = menu.account();
        // Label the player inventory where the layout puts it.
        inventoryLabelX = layout.invX();
        inventoryLabelY = layout.invY() - 11;
    }

    @Override
    protected void init() {
        super.init();
        // Tab strip height TAB_W is 22, so the header row starts 24px below the panel top.
        int headerY = topPos + TAB_W + 2;   // between tab strip and first row
        int controls = 78;                  // sort button (60) + gap + arrow (16)
        // Room for 9 columns is 162 - 78 - 4 = 80px; the box never drops under 70px on narrow
        // grids.
        int searchW = Math.max(70, layout.cols() * CofferLayout.CELL - controls - 4);
        search = new EditBox(font, leftPos + layout.gridX(), headerY + 2, searchW,
                12, Component.translatable("nortefen.ui.search"));
        search.setHint(Component.translatable("nortefen.ui.search_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        search.setMaxLength(64);
        search.setResponder(s -> {
            scrollRow = 0;
            requery();
        });
        addRenderableWidget(search);

        int sx = leftPos + layout.gridX() + searchW + 4;
        sortButton = addRenderableWidget(Button.builder(sortLabel(), b -> cycleSort())
                .bounds(sx, headerY, 60, 16).build());
        directionButton = addRenderableWidget(Button
                .builder(Component.literal(ascending ? "↑" : "↓"), b -> flipDirection())
                .bounds(sx + 62, headerY, 16, 16).build());

        depositButton = addRenderableWidget(Button
                .builder(Component.translatable("nortefen.ui.deposit_inventory"),
                        b -> depositInventory())
                .bounds(leftPos + imageWidth - 8 - 96, topPos + layout.statusY(), 96, 13)
                .build());
        sendButton = addRenderableWidget(Button
                .builder(Component.translatable("nortefen.ui.send_shared"),
                        b -> send(Op.SEND_TO_SHARED, 0, minecraft.hasShiftDown() ? 1 : 0))
                .bounds(leftPos + imageWidth - 8 - 96 - 4 - 76, topPos + layout.statusY(), 76, 13)
                .tooltip(Tooltip.create(Component.translatable("nortefen.ui.send_shared.tooltip")))
                .build());
        // Only offered from the personal store.
        sendButton.visible = account == CofferMenu.PERSONAL;
        // init runs again on every resize, and this call re-applies the controls mode to the new
        // widgets.
        showControls(showingControls);   // keep the screen mode across a resize

        // TAB_FIRST_TIME is Integer.MIN_VALUE, a value no real tab can have, so this branch runs
        // only on the first open in a session.
        if (lastTab == TAB_FIRST_TIME)
            // First open: the first category, or ALL when there are none.
            lastTab = CreativeTabIndex.get().tabs().isEmpty() ? TAB_ALL : 0;
        tab = lastTab;
        requery();
    }

    /** Most tabs that fit, leaving room for pager buttons when they're needed. */
    private int tabsPerPage() {
        // Width left after the side margins and two 12px pager buttons, divided into 22px tabs,
        // but never fewer than 3 per page.
        return Math.max(3, (imageWidth - 8 - 2 * 12) / TAB_W);
    }

    private void rebuildTabs() {
        ViewIndex view = ClientBank.INSTANCE.view(account);
        tabIds.clear();
        tabIds.add(TAB_ALL);
        tabIds.add(TAB_RECENT);
        // Starred items get a tab even when none of them are held.
        if (tab == TAB_FAVOURITES || !ClientBank.INSTANCE.favourites().isEmpty())
            tabIds.add(TAB_FAVOURITES);
        // Categories with items, plus the current one so it keeps its place
        // when it goes empty.
        for (CreativeTabIndex.Tab t : CreativeTabIndex.get().tabs())
            if (t.index() == tab || view.kindsIn(t.index()) > 0) tabIds.add(t.index());
        // Items outside every category come last; the index files them under NO_TAB.
        if (tab == TAB_OTHER || view.kindsIn(ViewIndex.NO_TAB) > 0) tabIds.add(TAB_OTHER);
        // A tab that no longer exists falls back to ALL.
        if (!tabIds.contains(tab)) tab = TAB_ALL;
        // Keep the page in range.
        int pages = Math.max(1, (tabIds.size() + tabsPerPage() - 1) / tabsPerPage());
        tabPage = Math.min(tabPage, pages - 1);
    }

    /** Live search beats everything: type, and the grid answers across all tabs. */
    private int effectiveTab() {
        // Null check covers calls made before init has created the box.
        return search != null && !search.getValue().isBlank() ? TAB_ALL : tab;
    }

    private void requery() {
        rebuildTabs();
        ViewIndex view = ClientBank.INSTANCE.view(account);
        int filterTab = effectiveTab();
        // Negative tabs are not category indices: OTHER queries the index's NO_TAB bucket, and
        // RECENT and FAVOURITES query ALL_TABS and then filter by time or by name set.
        int queryTab = filterTab >= 0 ? filterTab
                : filterTab == TAB_OTHER ? ViewIndex.NO_TAB : ViewIndex.ALL_TABS;
        // Long.MIN_VALUE as the lower time bound lets every entry through, so only the RECENT tab
        // narrows by age, to the last 30 minutes (1,800,000 ms).
        long since = filterTab == TAB_RECENT
                ? System.currentTimeMillis() - RECENT_MS : Long.MIN_VALUE;
        Set<String> items = filterTab == TAB_FAVOURITES
                ? ClientBank.INSTANCE.favourites() : null;
        results = view.query(new ViewIndex.Query(queryTab, items, since,
                search == null ? "" : search.getValue(), sort, ascending, true));

        // Headline counts from the index — no per-slot stack reads.
        long total = 0;
        int kinds = 0;
        for (int key : results) {
            for (int member : view.variantsOf(key)) {
                ViewIndex.Entry e = view.get(member);
                if (e == null) continue;
                kinds++;
                // Saturating add: once the total would pass Long.MAX_VALUE it stays there instead
                // of wrapping negative.
                total = total > Long.MAX_VALUE - e.count() ? Long.MAX_VALUE : total + e.count();
            }
        }
        resultItems = total;
        resultKinds = kinds;

        // Recording the version here stops containerTick from re-running the query until the bank
        // changes again.
        seenVersion = ClientBank.INSTANCE.version();
        // Clamp after the result set shrinks, so scrollRow never points past the last page; for
        // example, 10 rows left on a 6-row grid gives a maximum of 4.
        scrollRow = Math.max(0, Math.min(scrollRow, maxScroll()));
        // Refresh an open strip's variants; close it when fewer than two remain.
        if (strip != null) {
            // The strip is keyed by its first member, so it reopens on the same stack after a
            // refresh or closes when only one variant is left.
            int[] now = view.variantsOf(strip[0]);
            strip = now.length > 1 ? now : null;
        }
    }

    /** Tile count with variants summed. */
    private long tileCount(ViewIndex view, int key) {
        long total = 0;
        for (int member : view.variantsOf(key)) {
            ViewIndex.Entry e = view.get(member);
            if (e != null) total = total > Long.MAX_VALUE - e.count()
                    ? Long.MAX_VALUE : total + e.count();
        }
        return total;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Follow a store switch made by the menu.
        if (menu.account() != account) {
            account = menu.account();
            // Stays hidden while the controls page is open, matching showControls.
            if (sendButton != null) sendButton.visible = account == CofferMenu.PERSONAL && !showingControls;
            scrollRow = 0;
            requery();
        }
        // Recent empties itself as items age out with no packet to hang a
        // refresh on — so sweep it every 100 ticks.
        if (seenVersion != ClientBank.INSTANCE.version()
                || (tab == TAB_RECENT && minecraft.level.getGameTime() % 100 == 0))
            requery();
    }

    private int maxScroll() {
        // Ceiling division: 19 results over 9 columns make 3 rows, and with 6 visible rows the
        // maximum scroll is 0.
        int rows = (results.length + layout.cols() - 1) / layout.cols();
        return Math.max(0, rows - layout.rows());
    }

    private Component sortLabel() {
        return Component.translatable("nortefen.ui.sort." + sort.name().toLowerCase());
    }

    private void cycleSort() {
        sort = switch (sort) {
            case COUNT -> ViewIndex.Sort.NAME;
            case NAME -> ViewIndex.Sort.MOD;
            case MOD -> ViewIndex.Sort.RECENT;
            case RECENT -> ViewIndex.Sort.COUNT;
        };
        lastSort = sort;
        sortButton.setMessage(sortLabel());
        requery();
    }

    private void flipDirection() {
        ascending = !ascending;
        lastAscending = ascending;
        directionButton.setMessage(Component.literal(ascending ? "↑" : "↓"));
        requery();
    }

    private void selectTab(int id) {
        tab = id;
        lastTab = id;
        scrollRow = 0;
        strip = null;
        requery();
    }

    /**
     * The sequence number goes up before every packet, so each action carries a distinct
     * increasing seq.
     */
    private void send(Op op, int key, int slot) {
        ClientPlayNetworking.send(new Act(menu.containerId,
                ++seq, op, key, slot, List.of()));
    }

    /** Top of side tab i. */
    private int sideTabY(int i) {
        return topPos + TAB_W + 4 + i * SIDE_W;
    }

    /** Status toggle boxes, packed under the store-select tabs. */
    private int toggleY(int j) {
        return sideTabY(SIDE_TABS) + 6 + j * (TOGGLE + 2);
    }

    private int sideAt(double mx, double my) {
        // Side tabs lie in the SIDE_W strip just left of the panel, outside the container's own
        // bounds.
        if (mx < leftPos - SIDE_W || mx >= leftPos) return SIDE_NONE;
        for (int i = 0; i < SIDE_TABS; i++)
            if (my >= sideTabY(i) && my < sideTabY(i) + SIDE_TAB_H)
                // 0 and 1 pick a store, 2 opens the controls.
                return i == 0 ? SIDE_SHARED : i == 1 ? SIDE_PERSONAL : SIDE_CONTROLS;
        int tx = leftPos - SIDE_W + 2;
        // Toggle boxes are narrower than the tabs and start 2px in.
        if (mx < tx || mx >= tx + TOGGLE) return SIDE_NONE;
        for (int j = 0; j < TOGGLES.length; j++)
            if (my >= toggleY(j) && my < toggleY(j) + TOGGLE) return TOGGLES[j];
        return SIDE_NONE;
    }

    /** Shared needs being at the bank; personal needs a verified identity. */
    private boolean storeAvailable(int store) {
        return store == CofferMenu.SHARED ? menu.atBank() : ClientBank.INSTANCE.identityVerified();
    }

    private void extractSide(GuiGraphicsExtractor g) {
        for (int i = 0; i < SIDE_TABS; i++) {
            // Tab 2 is the controls tab; its store value is not used for its state.
            int store = i == 0 ? CofferMenu.SHARED : CofferMenu.PERSONAL;
            boolean selected = i == 2 ? showingControls
                    : store == account && !showingControls;
            int x0 = leftPos - SIDE_W, y0 = sideTabY(i);
            // The selected tab reaches 1px further right to hide the panel's edge.
            int right = leftPos + (selected ? 1 : 0);
            g.fill(x0, y0, right, y0 + SIDE_TAB_H,
                    selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
            g.fill(x0, y0, leftPos, y0 + 1,
                    selected ? 0xFFFFFFFF : 0xFF555555);       // bevels
            g.fill(x0, y0, x0 + 1, y0 + SIDE_TAB_H,
                    selected ? 0xFFFFFFFF : 0xFF555555);
            g.fill(x0, y0 + SIDE_TAB_H - 1, leftPos, y0 + SIDE_TAB_H, 0xFF555555);
            g.item(new ItemStack(i == 2 ? Items.BOOK : store == CofferMenu.SHARED
                    ? NortefenRegistry.COFFER_ITEM : Items.ENDER_CHEST), x0 + 4, y0 + 3);
            // Unavailable stores other than the current one are greyed out.
            if (i < 2 && !selected && !storeAvailable(store))
                g.fill(x0 + 1, y0 + 1, leftPos, y0 + SIDE_TAB_H - 1, 0xAA000000);
        }

        // Status toggles, each with its own icon.
        Prefs prefs = ClientBank.INSTANCE.prefs();
        for (int j = 0; j < TOGGLES.length; j++) {
            boolean on = switch (TOGGLES[j]) {
                case SIDE_AUTO -> prefs.autoCollect();
                case SIDE_MAGNET -> prefs.magnet();
                case SIDE_REFILL -> prefs.refillGrid();
                case SIDE_HOTBAR -> prefs.refillHotbar();
                default -> prefs.autoForward();
            };
            int x0 = leftPos - SIDE_W + 2, y0 = toggleY(j);
            slotBox(g, x0, y0);
            g.item(new ItemStack(switch (TOGGLES[j]) {
                case SIDE_AUTO -> Items.HOPPER;
                case SIDE_MAGNET -> Items.LODESTONE;
                case SIDE_REFILL -> Items.CRAFTING_TABLE;
                case SIDE_HOTBAR -> Items.TORCH;
                default -> Items.ENDER_EYE;
            }), x0 + 1, y0 + 1);
            // ON is a green dot in the corner; OFF darkens the whole box.
            if (on) g.fill(x0 + TOGGLE - 7, y0 + 1, x0 + TOGGLE - 3, y0 + 5, 0xFF3FD23F);
            else g.fill(x0 + 1, y0 + 1, x0 + 17, y0 + 17, 0x99000000);
        }
    }

    private void showControls(boolean on) {
        showingControls = on;
        strip = null;
        // Clearing focus stops hidden search text from catching keypresses while the handbook is
        // shown.
        if (on && search.isFocused()) {
            search.setFocused(false);
            setFocused(null);
        }
        menu.hidePlayerSlots(on);
        search.visible = !on;
        sortButton.visible = !on;
        directionButton.visible = !on;
        depositButton.visible = !on;
        // The send button is shown only from the personal store, and never on the controls page.
        sendButton.visible = !on && account == CofferMenu.PERSONAL;
    }

    /** The controls screen is a page with words on it, not a widget screen. */
    private static final String[][] CONTROL_SECTIONS = {
            {"take", "left", "shift_left", "right", "ctrl_shift", "hotbar",
                "variant"},
            {"put", "left", "right", "shift_slot", "deposit"},
            {"more", "middle", "rule", "search", "shift", "outside"},
            {"rules", "keep", "forward", "ignore", "send", "tags"},
            {"side", "stores", "auto", "magnet", "grid", "hotbar", "forward"}
    };
    /** Section indices per column, preferred first. */
    private static final int[][][] CONTROL_LAYOUTS = {
            {{0, 1}, {2, 3}, {4}}, {{0, 1, 2}, {3, 4}}, {{0, 1}, {2, 3, 4}}
    };
    private static final float[] CONTROL_SCALES =
            {1.0f, 0.9f, 0.8f, 0.75f, 0.7f, 0.65f, 0.6f, 0.55f, 0.5f};
    private static final Map<String, Integer> CONTROL_COLOURS = Map.of(
            "rules.keep", 0x1E8C1E,
            "rules.forward", 0x1A4FC0,
            "rules.ignore", 0xB82828);
    private long frameNanos;
    private int frames;

    private void extractControls(GuiGraphicsExtractor g) {
        int x0 = leftPos + layout.gridX(), y0 = topPos + TAB_W + 4;
        int x1 = leftPos + imageWidth - 8, y1 = topPos + imageHeight - 6;
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2, 0xFF8B8B8B);
        g.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, 0xFFD8D8D8);

        // Try each layout at decreasing scale until one fits; the last layout
        // at the smallest scale is drawn regardless.
        int gap = 10;
        for (float scale : CONTROL_SCALES) {
            boolean last = scale == CONTROL_SCALES[CONTROL_SCALES.length - 1];
            for (int[][] layout : CONTROL_LAYOUTS) {
                // Column width after the gaps; text is wrapped at w / scale so that, once scaled
                // down, it fills w.
                int w = (x1 - x0 - 4 - gap * (layout.length - 1)) / layout.length;
                List<List<FormattedCharSequence>> cols = new ArrayList<>();
                int tallest = 0;
                for (int[] sections : layout) {
                    // Wrap in unscaled space.
                    List<FormattedCharSequence> lines = controlLines(sections,
                            (int) (w / scale));
                    cols.add(lines);
                    tallest = Math.max(tallest, lines.size());
                }
                if (tallest * font.lineHeight * scale <= (y1 - y0 - 2)
                        || (last && layout == CONTROL_LAYOUTS[CONTROL_LAYOUTS.length - 1])) {
                    for (int c = 0; c < cols.size(); c++) {
                        g.pose().pushMatrix();
                        g.pose().translate(x0 + 2 + c * (w + gap), y0 + 2);
                        g.pose().scale(scale, scale);
                        List<FormattedCharSequence> lines = cols.get(c);
                        for (int i = 0; i < lines.size(); i++)
                            g.text(font, lines.get(i), 0, i * font.lineHeight,
                                    0xFF404040, false);
                        g.pose().popMatrix();
                    }
                    return;
                }
            }
        }
    }

    /** Heading plus each control and what it does, per section. */
    private List<FormattedCharSequence> controlLines(int[] sections, int w) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int index : sections) {
            String[] section = CONTROL_SECTIONS[index];
            // Blank line between sections within one column.
            if (!lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
            lines.addAll(font.split(Component.translatable(
                    "nortefen.ui.controls." + section[0]).withStyle(ChatFormatting.UNDERLINE), w));
            for (int i = 1; i < section.length; i++) {
                String k = "nortefen.ui.controls." + section[0] + "." + section[i];
                // Rule entries take their rule's colour; every other control name uses the default
                // blue.
                int colour = CONTROL_COLOURS.getOrDefault(section[0] + "." + section[i], 0x1A3F8F);
                lines.addAll(font.split(Component.empty()
                        .append(Component.translatable(k).withColor(colour))
                        .append(" ").append(Component.translatable(k + ".does")), w));
            }
        }
        return lines;
    }

    private void sideTooltip(GuiGraphicsExtractor g, int mx, int my) {
        Prefs prefs = ClientBank.INSTANCE.prefs();
        String key = switch (sideAt(mx, my)) {
            case SIDE_SHARED -> menu.atBank()
                    ? "nortefen.ui.store.shared" : "nortefen.ui.store.shared_away";
            case SIDE_PERSONAL -> ClientBank.INSTANCE.identityVerified()
                    ? "nortefen.ui.store.personal" : "nortefen.ui.store.personal_unverified";
            case SIDE_AUTO -> prefs.autoCollect()
                    ? "nortefen.ui.auto_collect.on" : "nortefen.ui.auto_collect.off";
            case SIDE_MAGNET -> prefs.magnet()
                    ? "nortefen.ui.magnet.on" : "nortefen.ui.magnet.off";
            case SIDE_REFILL -> prefs.refillGrid()
                    ? "nortefen.ui.refill_grid.on" : "nortefen.ui.refill_grid.off";
            case SIDE_HOTBAR -> prefs.refillHotbar()
                    ? "nortefen.ui.refill_hotbar.on" : "nortefen.ui.refill_hotbar.off";
            case SIDE_FORWARD -> prefs.autoForward()
                    ? "nortefen.ui.auto_forward.on" : "nortefen.ui.auto_forward.off";
            case SIDE_CONTROLS -> showingControls
                    ? "nortefen.ui.controls.tab.close" : "nortefen.ui.controls.tab";
            default -> null;
        };
        if (key != null)
            g.setTooltipForNextFrame(font, font.split(Component.translatable(key), 200), mx, my);
    }

    private void switchTo(int to) {
        if (to != account)
            send(Op.SWITCH_ACCOUNT, 0, to);
    }

    private void depositInventory() {
        // The player's locked slots ride along so the deposit can skip them.
        ClientPlayNetworking.send(new Act(menu.containerId, ++seq,
                Op.DEPOSIT_INVENTORY, 0, 0, IpnBridge.lockedSlots()));
    }

    /** Grid clicks, by mouse button and modifiers. */
    private void gridClick(int key, MouseButtonEvent e) {
        // A held cursor stack turns right or left clicks into deposits, whatever tile is under the
        // pointer.
        ItemStack carried = menu.getCarried();
        // Button values come from the input event: 0 (left) sends the take and deposit actions, 2
        // (middle) toggles favourite, 1 (right) handles rules, the variant strip and single items.
        if (e.button() == 0) {
            if (!carried.isEmpty())
                send(Op.DEPOSIT_CURSOR, 0, 0);
            else if (key > 0 && e.hasControlDown() && e.hasShiftDown())
                send(Op.TRANSFER_STACK, key, 0);
            else if (key > 0)
                send(e.hasControlDown() || e.hasShiftDown()
                        ? Op.TAKE_TO_INVENTORY : Op.TAKE_STACK, key, 0);
        } else if (e.button() == 2) {
            if (key > 0) send(Op.TOGGLE_FAVOURITE, key, 0);
        } else if (e.button() == 1) {
            if (e.hasControlDown() && key > 0) send(Op.CYCLE_RULE, key, 0);
            else if (e.hasShiftDown() && key > 0 && openStrip(key)) return;
            else if (!carried.isEmpty()) send(Op.DEPOSIT_CURSOR_ONE, 0, 0);
            else if (key > 0) send(Op.TAKE_HALF, key, 0);
        }
    }

    /** Fan a multi-variant stack out to reach a specific variant; false = nothing to open. */
    private boolean openStrip(int key) {
        int[] members = ClientBank.INSTANCE.view(account).variantsOf(key);
        // A strip for a single variant would only repeat the tile, so none is opened.
        if (members.length < 2) return false;
        strip = members;
        stripCell = hoveredCell;
        return true;
    }

    private int stripCols() {
        return strip == null ? 0 : Math.min(strip.length, layout.cols());
    }

    /** Top-left of the variant panel, clamped to the grid. */
    private int[] stripOrigin() {
        // Ceiling division: 12 variants over 9 columns take 2 rows.
        int rows = (strip.length + layout.cols() - 1) / layout.cols();
        int cellX = leftPos + layout.gridX() + (stripCell % layout.cols()) * CofferLayout.CELL;
        // Shifted left so the panel never runs past the grid's right edge.
        int x = Math.min(cellX, leftPos + layout.gridX() + (layout.cols() - stripCols()) * CofferLayout.CELL);
        // Below the tile first; past the last full row, flip above it instead.
        int below = topPos + layout.gridY() + (stripCell / layout.cols() + 1) * CofferLayout.CELL + 2;
        // Opens under the tile when it fits inside the grid, otherwise above the tile's row.
        int y = below + rows * CofferLayout.CELL
                <= topPos + layout.gridY() + layout.rows() * CofferLayout.CELL
                ? below : topPos + layout.gridY() + (stripCell / layout.cols()) * CofferLayout.CELL
                - rows * CofferLayout.CELL - 2;
        return new int[] {x, y};
    }

    private int stripAt(double mx, double my) {
        if (strip == null) return -1;
        int[] o = stripOrigin();
        if (mx < o[0] || my < o[1]) return -1;
        int c = (int) (mx - o[0]) / CofferLayout.CELL, r = (int) (my - o[1]) / CofferLayout.CELL;
        int i = r * layout.cols() + c;
        // Past the last variant in a partial row counts as a miss.
        return c < stripCols() && i < strip.length ? i : -1;
    }

    private boolean overStrip(double mx, double my) {
        if (strip == null) return false;
        int[] o = stripOrigin();
        int rows = (strip.length + layout.cols() - 1) / layout.cols();
        // Includes the 2px border, so clicks on the frame keep the panel open.
        return mx >= o[0] - 2 && mx < o[0] + stripCols() * CofferLayout.CELL + 2
                && my >= o[1] - 2 && my < o[1] + rows * CofferLayout.CELL + 2;
    }

    /** Bank-grid cell under the cursor, or -1. */
    private int cellAt(double mx, double my) {
        if (showingControls) return -1;
        int gx = leftPos + layout.gridX(), gy = topPos + layout.gridY();
        if (mx < gx || my < gy || mx >= gx + layout.cols() * CofferLayout.CELL
                || my >= gy + layout.rows() * CofferLayout.CELL) return -1;
        // Row-major: the cell index is row * cols + column, relative to the page on screen, not
        // the whole result list.
        return ((int) (my - gy) / CofferLayout.CELL) * layout.cols() + (int) (mx - gx) / CofferLayout.CELL;
    }

    private int keyAtCell(int cell) {
        // Add the scroll offset; 0 means an empty cell, and grid clicks check for a key above 0.
        int idx = scrollRow * layout.cols() + cell;
        return cell < 0 || idx >= results.length ? 0 : results[idx];
    }

    private boolean overScrollbar(double mx, double my) {
        if (showingControls) return false;
        int x = leftPos + layout.scrollbarX(), y = topPos + layout.gridY();
        return mx >= x && mx < x + CofferLayout.SCROLLBAR_W
                && my >= y && my < y + layout.rows() * CofferLayout.CELL;
    }

    /** Tab under the cursor: an id, MIN_VALUE for none, -100/-101 for pager. */
    private int tabAt(double mx, double my) {
        // Integer.MIN_VALUE also stands for TAB_FIRST_TIME, which is never a real tab id, so it is
        // free to mean "none"; -100 and -101 are the pager arrows.
        if (my < topPos + 2 || my >= topPos + 2 + TAB_W - 2) return Integer.MIN_VALUE;
        int per = tabsPerPage();
        int pages = (tabIds.size() + per - 1) / per;
        int x0 = leftPos + 4;
        // With more than one page, the rightmost 22px are the pager buttons.
        if (pages > 1 && mx >= leftPos + imageWidth - 12 - 10 && mx < leftPos + imageWidth - 12)
            return -100;
        if (pages > 1 && mx >= leftPos + imageWidth - 12 && mx < leftPos + imageWidth - 2)
            return -101;
        int i = (int) (mx - x0) / TAB_W;
        int idx = tabPage * per + i;
        // Checked after the division because casting rounds a small negative offset up to 0.
        if (mx < x0 || i >= per || idx >= tabIds.size()) return Integer.MIN_VALUE;
        return tabIds.get(idx);
    }

    /** Screen centre of a grid cell. */
    public int[] cellCenter(int cell) {
        int cx = leftPos + layout.gridX() + (cell % layout.cols()) * CofferLayout.CELL + 8;
        int cy = topPos + layout.gridY() + (cell / layout.cols()) * CofferLayout.CELL + 8;
        return new int[] {cx, cy};
    }

    public int[] sideCenter(int which) {
        // Store tabs are 0 and 1, then the status toggles from 2.
        if (which < 2)
            return new int[] {leftPos - SIDE_W / 2, sideTabY(which) + SIDE_TAB_H / 2};
        return new int[] {leftPos - SIDE_W + 2 + TOGGLE / 2,
                toggleY(which - 2) + TOGGLE / 2};
    }

    public int[] controlsTabCenter() {
        return new int[] {leftPos - SIDE_W / 2, sideTabY(2) + SIDE_TAB_H / 2};
    }

    public boolean showingControls() {
        return showingControls;
    }

    /** Cells a full page of results shows. */
    public int visibleCells() {
        return layout.rows() * layout.cols();
    }

    /** Select the ALL tab. */
    public void selectAllTab() {
        selectTab(TAB_ALL);
    }

    /** Whether the right-hand buttons leave the status line unobscured. */
    public boolean statusFits() {
        // Whichever button is leftmost on the status row bounds the text.
        Button first = sendButton.visible ? sendButton : depositButton;
        int end = leftPos + layout.gridX() + font.width(status());
        return end <= first.getX();
    }

    public int shownEntries() {
        return results.length;
    }

    public int keyAt(int cell) {
        return keyAtCell(cell);
    }

    public int stripSize() {
        return strip == null ? 0 : strip.length;
    }

    /** Put text straight in the filter box. */
    public void setSearchText(String text) {
        search.setValue(text);
    }

    /** What the tab strip currently offers. */
    public List<Integer> visibleTabs() {
        return List.copyOf(tabIds);
    }

    /** Average render time per frame, in microseconds. */
    public double averageFrameMicros() {
        return frames == 0 ? 0 : frameNanos / 1000.0 / frames;
    }

    public void resetFrameStats() {
        frameNanos = 0;
        frames = 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Only the time spent in the base render call is counted, for averageFrameMicros.
        long t = System.nanoTime();
        super.extractRenderState(g, mx, my, pt);
        frameNanos += System.nanoTime() - t;
        frames++;
    }

    /** Focus the filter box. */
    public void focusSearch() {
        setFocused(search);
        search.setFocused(true);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        // An open variant panel owns the mouse: its cells act on that
        // variant, anything outside dismisses it.
        if (strip != null) {
            // While the panel is open every click is used up here; clicking outside only closes it
            // and does not reach the grid.
            int i = stripAt(e.x(), e.y());
            if (i >= 0) {
                gridClick(strip[i], e);
                return true;
            }
            if (!overStrip(e.x(), e.y())) strip = null;
            return true;
        }
        // Side tabs sit outside the container bounds, so they're tested before
        // vanilla's inside-check gets to swallow the click.
        int side = sideAt(e.x(), e.y());
        if (side != SIDE_NONE) {
            // Only button 0 (left) acts on the side tabs and toggles; other buttons are still used up
            // so they do nothing.
            if (e.button() == 0) switch (side) {
                // Leaving the handbook before switching stores makes the grid show up for the new
                // store.
                case SIDE_SHARED -> { showControls(false); switchTo(CofferMenu.SHARED); }
                case SIDE_PERSONAL -> { showControls(false); switchTo(CofferMenu.PERSONAL); }
                case SIDE_AUTO -> send(Op.TOGGLE_AUTO_COLLECT, 0, 0);
                case SIDE_MAGNET -> send(Op.TOGGLE_MAGNET, 0, 0);
                case SIDE_REFILL -> send(Op.TOGGLE_REFILL_GRID, 0, 0);
                case SIDE_HOTBAR -> send(Op.TOGGLE_REFILL_HOTBAR, 0, 0);
                case SIDE_FORWARD -> send(Op.TOGGLE_AUTO_FORWARD, 0, 0);
                case SIDE_CONTROLS -> showControls(!showingControls);
                default -> { }
            }
            return true;
        }
        int t = tabAt(e.x(), e.y());
        if (t != Integer.MIN_VALUE) {
            // Ceiling division, so the last partial page can be reached with the right arrow.
            int pages = (tabIds.size() + tabsPerPage() - 1) / tabsPerPage();
            if (t == -100) tabPage = Math.max(0, tabPage - 1);
            else if (t == -101) tabPage = Math.min(pages - 1, tabPage + 1);
            else selectTab(t);
            return true;
        }
        if (overScrollbar(e.x(), e.y())) {
            draggingScrollbar = true;
            scrollTo(e.y());
            return true;
        }
        int cell = cellAt(e.x(), e.y());
        if (cell >= 0) {
            gridClick(keyAtCell(cell), e);
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent e, double dx, double dy) {
        if (draggingScrollbar) {
            scrollTo(e.y());
            return true;
        }
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) {
        draggingScrollbar = false;
        return super.mouseReleased(e);
    }

    private void scrollTo(double my) {
        int top = topPos + layout.gridY(), h = layout.rows() * CofferLayout.CELL;
        double f = Math.max(0, Math.min(1, (my - top) / h));
        // Where the pointer sits on the track maps to a row: halfway down with 4 rows of scroll
        // gives row 2.
        scrollRow = (int) Math.round(f * maxScroll());
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (cellAt(mx, my) >= 0 || overScrollbar(mx, my)) {
            // The stack the panel belonged to has just scrolled away.
            strip = null;
            scrollRow = Math.max(0, Math.min(maxScroll(),
                    scrollRow - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (strip != null && e.isEscape()) {
            strip = null;
            return true;
        }
        // The box owns typing while focused: Escape hands back to the grid,
        // and anything it captures never reaches the hotbar shortcuts below.
        if (search.isFocused()) {
            if (e.isEscape()) {
                search.setFocused(false);
                setFocused(null);
                return true;
            }
            if (search.keyPressed(e)) return true;
            // Keys the box captures never fall through to the hotbar shortcuts.
            if (search.capturesInput()) return true;
        } else {
            // Shortcut to the search box: Tab or Ctrl+F (GLFW codes), clear of the hotbar keys.
            if (e.key() == 258
                    || (e.hasControlDown() && e.key() == 70)) {
                // From the handbook screen too — the grid returns with it.
                showControls(false);
                setFocused(search);
                search.setFocused(true);
                return true;
            }
            // Hotbar keys take the hovered item into that hotbar slot.
            if (hoveredKey > 0) for (int i = 0; i < 9; i++)
                if (minecraft.options.keyHotbarSlots[i].matches(e)) {
                    send(Op.TAKE_TO_HOTBAR, hoveredKey, i);
                    return true;
                }
        }
        return super.keyPressed(e);
    }

    @Override
    protected boolean hasClickedOutside(double mx, double my, int left, int top) {
        // Tabs, side tabs and the variant panel all count as inside the GUI.
        return cellAt(mx, my) < 0 && !overScrollbar(mx, my)
                && tabAt(mx, my) == Integer.MIN_VALUE
                && sideAt(mx, my) == SIDE_NONE && !overStrip(mx, my)
                && super.hasClickedOutside(mx, my, left, top);
    }

    /** Vanilla-style slot box. */
    private static void slotBox(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y, x + 18, y + 18, 0xFF8B8B8B);
        g.fill(x, y, x + 17, y + 1, 0xFF373737);
        g.fill(x, y, x + 1, y + 17, 0xFF373737);
        g.fill(x + 1, y + 17, x + 18, y + 18, 0xFFFFFFFF);
        g.fill(x + 17, y + 1, x + 18, y + 18, 0xFFFFFFFF);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractBackground(g, mx, my, pt);
        int x = leftPos, y = topPos;
        // One opaque panel below the tab strip.
        g.fill(x, y + TAB_W, x + imageWidth, y + imageHeight, 0xFFC6C6C6);
        // Bevels mirrored from vanilla's own inventory panel.
        g.fill(x, y + TAB_W, x + imageWidth, y + TAB_W + 1, 0xFFFFFFFF);
        g.fill(x, y + TAB_W, x + 1, y + imageHeight, 0xFFFFFFFF);
        g.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, 0xFF555555);
        g.fill(x + imageWidth - 1, y + TAB_W, x + imageWidth, y + imageHeight, 0xFF555555);

        // Category tabs, paged when they overflow.
        int per = tabsPerPage();
        for (int i = 0; i < per; i++) {
            int idx = tabPage * per + i;
            if (idx >= tabIds.size()) break;
            int id = tabIds.get(idx);
            int tx = x + 4 + i * TAB_W;
            // Compared with effectiveTab so that an active search marks ALL as selected.
            boolean selected = id == effectiveTab();
            // The selected tab reaches 1px further down to join the panel below it.
            g.fill(tx, y + 2, tx + TAB_W - 2, y + (selected ? TAB_W + 1 : TAB_W),
                    selected ? 0xFFC6C6C6 : 0xFF8B8B8B);
            g.outline(tx, y + 2, TAB_W - 2, selected ? TAB_W - 1 : TAB_W - 2, 0xFF555555);
            g.item(tabIcon(id), tx + 2, y + 4);
        }
        // Pager arrows at the strip's right end.
        int pages = (tabIds.size() + per - 1) / per;
        if (pages > 1) {
            // Dimmed when there is no page in that direction.
            g.text(font, "<", x + imageWidth - 19, y + 8,
                    tabPage > 0 ? 0xFFFFFFFF : 0xFF777777, true);
            g.text(font, ">", x + imageWidth - 9, y + 8,
                    tabPage < pages - 1 ? 0xFFFFFFFF : 0xFF777777, true);
        }

        // Grid slot boxes and the scrollbar track.
        for (int r = 0; r < layout.rows(); r++)
            for (int c = 0; c < layout.cols(); c++)
                slotBox(g, x + layout.gridX() + c * CofferLayout.CELL - 1,
                        y + layout.gridY() + r * CofferLayout.CELL - 1);
        // The player's own inventory gets the same boxes; with the controls
        // open its slots are hidden, so there is nothing to box.
        if (!showingControls)
            for (Slot s : menu.slots)
                slotBox(g, x + s.x - 1, y + s.y - 1);
        int sbx = x + layout.scrollbarX(), sby = y + layout.gridY();
        int sbh = layout.rows() * CofferLayout.CELL;
        g.fill(sbx, sby, sbx + CofferLayout.SCROLLBAR_W, sby + sbh, 0xFF373737);
        int max = maxScroll();
        // Thumb size follows the share of rows on view, with a 12px minimum; with no scroll it
        // fills the track.
        int thumbH = max == 0 ? sbh : Math.max(12, sbh * layout.rows() / (layout.rows() + max));
        // max is above 0 here, so there is no division by zero.
        int thumbY = max == 0 ? sby : sby + (sbh - thumbH) * scrollRow / max;
        g.fill(sbx + 1, thumbY, sbx + 9, thumbY + thumbH,
                max == 0 ? 0xFF6B6B6B : 0xFFC6C6C6);

        extractSide(g);
    }

    private ItemStack tabIcon(int id) {
        if (id == TAB_ALL) return new ItemStack(NortefenRegistry.COFFER_ITEM);
        if (id == TAB_RECENT) return new ItemStack(Items.CLOCK);
        if (id == TAB_FAVOURITES) return new ItemStack(Items.NETHER_STAR);
        if (id == TAB_OTHER) return new ItemStack(Items.WRITTEN_BOOK);
        // Non-negative ids index the creative tab list directly.
        return CreativeTabIndex.get().tabs().get(id).tab().getIconItem();
    }

    private Component tabName(int id) {
        ViewIndex view = ClientBank.INSTANCE.view(account);
        if (id == TAB_ALL) return Component.translatable("nortefen.ui.tab.all");
        if (id == TAB_RECENT) return Component.translatable("nortefen.ui.tab.recent");
        if (id == TAB_FAVOURITES) return Component.translatable("nortefen.ui.tab.favourites");
        if (id == TAB_OTHER) return Component.translatable("nortefen.ui.tab.other",
                CompactCount.exact(view.kindsIn(ViewIndex.NO_TAB)));
        return Component.translatable("nortefen.ui.tab.counted",
                CreativeTabIndex.get().tabs().get(id).tab().getDisplayName(),
                CompactCount.exact(view.kindsIn(id)));
    }

    /**
     * Grid tiles, the variant panel and tooltips, drawn over the container.
     */
    @Override
    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractContents(g, mx, my, pt);
        ViewIndex view = ClientBank.INSTANCE.view(account);
        hoveredKey = 0;
        boolean inStrip = overStrip(mx, my);
        // While the pointer is over the panel, no grid cell counts as hovered.
        hoveredCell = inStrip ? -1 : cellAt(mx, my);
        // The controls page replaces the grid.
        if (showingControls) extractControls(g);
        for (int cell = 0; !showingControls && cell < layout.rows() * layout.cols(); cell++) {
            int key = keyAtCell(cell);
            if (key == 0) continue;
            int cx = leftPos + layout.gridX() + (cell % layout.cols()) * CofferLayout.CELL;
            int cy = topPos + layout.gridY() + (cell / layout.cols()) * CofferLayout.CELL;
            tile(g, view, key, cx, cy, view.variantsOf(key).length,
                    strip == null && cell == hoveredCell, mx, my);
        }
        if (strip != null) {
            // A panel, not floating icons: a box the stack's variants live in.
            int[] o = stripOrigin();
            int rows = (strip.length + layout.cols() - 1) / layout.cols();
            int w = stripCols() * CofferLayout.CELL;
            g.fill(o[0] - 3, o[1] - 3, o[0] + w + 2, o[1] + rows * CofferLayout.CELL + 2, 0xF0100010);
            g.outline(o[0] - 3, o[1] - 3, w + 5, rows * CofferLayout.CELL + 5, 0xFF2CC9BA);
            int hovered = stripAt(mx, my);
            for (int i = 0; i < strip.length; i++) {
                int sx = o[0] + (i % layout.cols()) * CofferLayout.CELL;
                int sy = o[1] + (i / layout.cols()) * CofferLayout.CELL;
                tile(g, view, strip[i], sx, sy, 1, i == hovered, mx, my);
            }
        }
        int t = tabAt(mx, my);
        // Pager ids and "none" get no tooltip; every id above Integer.MIN_VALUE other than the
        // pager values is a real tab.
        if (t > TAB_FIRST_TIME && t != -100 && t != -101)   // side-tab tooltips follow
            g.setTooltipForNextFrame(font, tabName(t), mx, my);
        // Runs after the tab tooltip so a side tooltip, if any, is the one that shows.
        sideTooltip(g, mx, my);
    }

    private void tile(GuiGraphicsExtractor g, ViewIndex view, int key,
                      int cx, int cy, int variants, boolean hovered, int mx, int my) {
        ItemStack item = ClientBank.INSTANCE.item(key);
        ViewIndex.Entry e = view.get(key);
        // Keys whose stack or entry is missing from the client cache are skipped rather than drawn
        // empty.
        if (item == null || e == null) return;
        Prefs prefs = ClientBank.INSTANCE.prefs();
        Identifier itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
        // A tile standing in for several variants shows their total.
        long count = variants > 1 ? tileCount(view, key) : e.count();
        g.item(item, cx, cy);
        g.itemDecorations(font, item, cx, cy);
        drawCount(g, CompactCount.format(count), cx, cy);
        // A stack standing in for several kinds must never pass for one.
        if (variants > 1) drawSmall(g, "◆" + variants, cx, cy, 0xFF8CF4E4);
        // Corner marks: favourite top right, rule bottom left.
        boolean favourite = prefs.isFavourite(itemId);
        if (favourite) drawSmall(g, "★", cx + 11, cy, 0xFFFFD24A);
        Rule rule = Rule.of(prefs, item);
        int mark = switch (rule) {
            case KEEP -> 0xFF3FD23F;
            case FORWARD -> 0xFF3F8FFF;
            case IGNORE -> 0xFFE04040;
            case NONE -> 0;
        };
        if (mark != 0) g.fill(cx, cy + 13, cx + 3, cy + 16, mark);

        if (!hovered) return;
        // Set while drawing, so the hotbar shortcuts in keyPressed act on the tile drawn under the
        // pointer.
        hoveredKey = key;
        g.fill(cx, cy, cx + 16, cy + 16, 0x80FFFFFF);
        // Contents preview: ask once, show when it lands.
        if (ClientBank.INSTANCE.awaitingBody(key))
            ClientBank.INSTANCE.requestBodies(List.of(key));
        List<Component> lines = new ArrayList<>(item.getTooltipLines(
                Item.TooltipContext.of(minecraft.level), minecraft.player,
                minecraft.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL));
        if (ClientBank.INSTANCE.awaitingBody(key))
            lines.add(Component.translatable("nortefen.ui.loading_contents")
                    .withStyle(ChatFormatting.DARK_GRAY));
        if (ClientBank.INSTANCE.bodyTooBig(key))
            lines.add(Component.translatable("nortefen.ui.contents_too_big")
                    .withStyle(ChatFormatting.DARK_GRAY));
        // Always: the tile's number is compact ("16.9k"), the tooltip exact.
        MutableComponent summary = Component.translatable(
                "nortefen.ui.count_in." + (account == CofferMenu.SHARED ? "shared" : "personal"),
                CompactCount.exact(count)).withStyle(ChatFormatting.GRAY);
        if (variants > 1)
            summary.append(SEPARATOR).append(Component.translatable(
                    "nortefen.ui.variants.short", variants).withStyle(ChatFormatting.AQUA));
        if (favourite) summary.append(SEPARATOR).append(
                Component.literal("★").withStyle(ChatFormatting.GOLD));
        switch (rule) {
            case KEEP -> summary.append(SEPARATOR).append(Component.translatable(
                    "nortefen.ui.rule.keep.short").withStyle(ChatFormatting.GREEN));
            case FORWARD -> summary.append(SEPARATOR).append(Component.translatable(
                    "nortefen.ui.rule.forward.short").withStyle(ChatFormatting.BLUE));
            case IGNORE -> summary.append(SEPARATOR).append(Component.translatable(
                    "nortefen.ui.rule.ignore.short").withStyle(ChatFormatting.RED));
            default -> {
            }
        }
        lines.add(summary);

        // Shift adds the explanations; controls live on the dedicated screen.
        if (minecraft.hasShiftDown()) {
            if (variants > 1)
                lines.add(Component.translatable("nortefen.ui.variants", variants)
                        .withStyle(ChatFormatting.AQUA));
            if (favourite) lines.add(Component.translatable("nortefen.ui.favourite")
                    .withStyle(ChatFormatting.GOLD));
            switch (rule) {
                case KEEP -> lines.add(Component.translatable("nortefen.ui.rule.keep")
                        .withStyle(ChatFormatting.GREEN));
                case FORWARD -> lines.add(Component.translatable("nortefen.ui.rule.forward")
                        .withStyle(ChatFormatting.BLUE));
                case IGNORE -> lines.add(Component.translatable("nortefen.ui.rule.ignore")
                        .withStyle(ChatFormatting.RED));
                case NONE -> lines.add(Component.translatable("nortefen.ui.rule_hint")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            if (!favourite) lines.add(Component.translatable("nortefen.ui.favourite_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // Anchor the tooltip below the cell rather than at the pointer.
        g.setTooltipForNextFrame(font, lines.stream()
                .map(Component::getVisualOrderText).toList(),
                Optional.empty(), belowCell(cx, cy), mx, my, false, null);
    }

    /**
     * Places a tooltip under the cell, or above it when it would run off the
     * bottom of the screen.
     */
    private static ClientTooltipPositioner belowCell(int cellX, int cellY) {
        return (screenWidth, screenHeight, x, y, width, height) -> {
            // Clamped so the tooltip stays at least 4px from both sides of the screen.
            int left = Math.max(4, Math.min(cellX, screenWidth - width - 4));
            int top = cellY + 16 + TOOLTIP_GAP;
            // Flip above the cell when there is no room below; both positions keep a 4px margin
            // from the screen edge.
            if (top + height + 4 > screenHeight) top = Math.max(4, cellY - height - TOOLTIP_GAP);
            return new Vector2i(left, top);
        };
    }

    private void drawSmall(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.5f, 0.5f);
        // Shadowed for contrast.
        g.text(font, text, 0, 0, color, true);
        g.pose().popMatrix();
    }

    /** Vanilla's own count spot: bottom-right, 0.75 scale only when it must. */
    private void drawCount(GuiGraphicsExtractor g, String text, int x, int y) {
        int w = font.width(text);
        // 12px fits in the slot at full size; anything wider is shrunk to 0.75 and right-aligned
        // at the corner.
        if (w <= 12) {
            g.text(font, text, x + 17 - w, y + 9, 0xFFFFFFFF, true);
        } else {
            g.pose().pushMatrix();
            g.pose().translate(x + 17, y + 17);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, text, -w, -8, 0xFFFFFFFF, true);
            g.pose().popMatrix();
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Inventory title and the status line, both hidden with the controls page.
        if (!showingControls)
            g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
        if (!showingControls)
            g.text(font, status(), layout.gridX(), layout.statusY() + 3, 0xFF404040, false);
    }

    private String status() {
        Button first = sendButton != null && sendButton.visible ? sendButton : depositButton;
        // Space runs up to the leftmost visible button, or to the panel's right edge before init
        // creates the buttons.
        int avail = (first == null ? imageWidth - 8 : first.getX() - leftPos)
                - 4 - layout.gridX();
        String kinds = CompactCount.exact(resultKinds);
        String items = CompactCount.format(resultItems);
        String full = Component.translatable("nortefen.ui.status",
                Component.translatable(account == CofferMenu.SHARED
                        ? "container.nortefen.shared" : "container.nortefen.personal"),
                kinds, items).getString();
        // Falls back in steps: the full line, then the counts alone, then the counts cut short
        // with an ellipsis.
        if (font.width(full) <= avail) return full;
        String counts = Component.translatable("nortefen.ui.status.short",
                kinds, items).getString();
        if (font.width(counts) <= avail) return counts;
        return font.plainSubstrByWidth(counts, Math.max(0,
                avail - font.width("…"))) + "…";
    }
}
