// Stand-in for Minecraft's AbstractContainerScreen: a centred menu image whose slot clicks go to the server.
package net.minecraft.client.gui.screens.inventory;

import com.nortefen.client.mixin.ContainerScreenAccessor;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen
        implements ContainerScreenAccessor {
    protected int imageWidth;
    protected int imageHeight;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int leftPos;
    protected int topPos;
    protected @Nullable Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory inv, Component title) {
        this(menu, inv, title, 176, 166);
    }

    public AbstractContainerScreen(T menu, Inventory inv, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }

    public T getMenu() {
        return menu;
    }

    @Override
    public int nortefen$leftPos() {
        return leftPos;
    }

    @Override
    public int nortefen$topPos() {
        return topPos;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void tick() {
        // Minecraft's screen also checks that the player is alive and not removed, closing the
        // container otherwise; this checks only for a player.
        if (minecraft.player != null) containerTick();
    }

    protected void containerTick() {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        super.extractRenderState(g, mx, my, pt);
        extractContents(g, mx, my, pt);
    }

    /** Slots, their items, the labels and the carried stack. */
    public void extractContents(GuiGraphicsExtractor g, int mx, int my, float pt) {
        hoveredSlot = slotAt(mx, my);
        for (Slot s : menu.slots) {
            g.item(s.getItem(), leftPos + s.x, topPos + s.y);
            g.itemDecorations(font, s.getItem(), leftPos + s.x, topPos + s.y);
        }
        g.pose().pushMatrix();
        g.pose().translate(leftPos, topPos);
        extractLabels(g, mx, my);
        g.pose().popMatrix();
        g.item(menu.getCarried(), mx - 8, my - 8);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** The slot whose 16x16 box (plus a 1px rim) is under the pointer. */
    protected @Nullable Slot slotAt(double mx, double my) {
        double x = mx - leftPos, y = my - topPos;
        for (Slot s : menu.slots)
            if (s.isActive() && x >= s.x - 1 && x < s.x + 17 && y >= s.y - 1 && y < s.y + 17) return s;
        return null;
    }

    protected boolean hasClickedOutside(double mx, double my, int left, int top) {
        return mx < left || my < top || mx >= left + imageWidth || my >= top + imageHeight;
    }

    private void slotClicked(int slotId, int button, ContainerInput input) {
        ClientPacketListener c = minecraft.getConnection();
        if (c != null) c.sendContainerClick(menu.containerId, slotId, button, input);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        if (super.mouseClicked(e, doubleClick)) return true;
        // Only plain pickup, shift quick-move and outside clicks as -999; Minecraft's double-click
        // collect, drag splitting and middle-click clone are absent.
        if (e.button() != 0 && e.button() != 1) return false;
        Slot slot = slotAt(e.x(), e.y());
        boolean outside = slot == null && hasClickedOutside(e.x(), e.y(), leftPos, topPos);
        if (slot == null && !outside) return false;
        slotClicked(slot != null ? slot.index : -999, e.button(),
                slot != null && e.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        if (super.keyPressed(e)) return true;
        // onClose is Screen's here, which only clears the screen; Minecraft's container screen
        // also closes the menu, telling the server.
        if (minecraft.options.keyInventory.matches(e)) {
            onClose();
            return true;
        }
        // A hotbar key over a slot swaps that slot with the hotbar slot.
        if (hoveredSlot != null)
            for (int i = 0; i < 9; i++)
                if (minecraft.options.keyHotbarSlots[i].matches(e)) {
                    slotClicked(hoveredSlot.index, i, ContainerInput.SWAP);
                    return true;
                }
        return false;
    }
}
