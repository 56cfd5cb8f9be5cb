// Stand-in for Minecraft's LivingEntity: equipment slots and item use (mixin target; no mixins applied here).
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private @Nullable InteractionHand usedHand;

    protected LivingEntity(Level level, float width, float height) {
        super(level, width, height);
    }

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    private static EquipmentSlot slotOf(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(slotOf(hand)); }

    /** Creative players use items without using them up. */
    public boolean hasInfiniteMaterials() { return false; }

    public void startUsingItem(InteractionHand hand) {
        if (!getItemInHand(hand).isEmpty()) usedHand = hand;
    }

    public boolean isUsingItem() { return usedHand != null; }

    public InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }

    public void stopUsingItem() { usedHand = null; }

    /** Finishes the use started by startUsingItem: one item of the used stack is consumed. */
    public void completeUsingItem() {
        if (usedHand == null) return;
        ItemStack used = getItemInHand(usedHand);
        // Always consumes one item. Vanilla lets the item's finish-using logic decide the result.
        if (!used.isEmpty() && !hasInfiniteMaterials()) used.shrink(1);
        stopUsingItem();
    }

    /** An equipped item broke: it leaves its slot. */
    public void onEquippedItemBroken(ItemStack broken, EquipmentSlot slot) {
        if (getItemBySlot(slot) == broken) setItemSlot(slot, ItemStack.EMPTY);
    }
}
