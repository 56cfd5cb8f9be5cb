/*
 * Watches two ways a server player's item can run out, so the refill service can replace it.
 * Around completeUsingItem, the head hook saves the hand in use and a one-item copy of its stack.
 * The return hook reports that copy through refill().used, but only if that hand is now empty.
 * When an equipped item breaks, the broken stack and its slot go straight to refill().broke.
 * Entities that are not server players, and servers without Nortefen state, are ignored.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Reports a hand emptied by {@code completeUsingItem} and an equipped item that broke, so they
 * can be refilled.</p>
 */
@Mixin(LivingEntity.class)
abstract class RefillLivingMixin {
    /** A single copy of what was in hand before the item was used. */
    @Unique
    private @Nullable ItemStack nortefen$using;
    /**
     * Set together with nortefen$using at the head hook. Only the stack field is cleared, so this
     * may still hold an old hand, but the return hook acts only when both fields are set.
     */
    @Unique
    private @Nullable InteractionHand nortefen$usingHand;

    @Inject(method = "completeUsingItem", at = @At("HEAD"))
    @HookOf("livingentity.complete-using-item")
    private void nortefen$beforeComplete(CallbackInfo ci) {
        // Cleared first, so a copy from an earlier use cannot be reported if this call returns
        // early.
        nortefen$using = null;
        // isUsingItem is checked before getUsedItemHand; without an active use there is no hand to
        // watch.
        if (!((Object) this instanceof ServerPlayer p) || !p.isUsingItem()) {
            return;
        }
        nortefen$usingHand = p.getUsedItemHand();
        ItemStack held = p.getItemInHand(nortefen$usingHand);
        // The copy records what was held, not how much: a stack of 16 bread is saved as one bread.
        nortefen$using = held.isEmpty() ? null : held.copyWithCount(1);
    }

    @Inject(method = "completeUsingItem", at = @At("RETURN"))
    @HookOf("livingentity.complete-using-item")
    private void nortefen$afterComplete(CallbackInfo ci) {
        ItemStack held = nortefen$using;
        InteractionHand hand = nortefen$usingHand;
        nortefen$using = null;
        // Reports only a hand that held something before and is empty now; a stack of 2 eaten down
        // to 1 is not reported.
        if (held == null || hand == null || !((Object) this instanceof ServerPlayer p)
                || !p.getItemInHand(hand).isEmpty()) {
            return;
        }
        NortefenServer s = NortefenServer.of(p.level().getServer());
        if (s != null) {
            s.refill().used(p, hand, held);
        }
    }

    /**
     * At HEAD, so broke gets the broken stack and its slot before the rest of vanilla's handling
     * of the break runs.
     */
    @Inject(method = "onEquippedItemBroken", at = @At("HEAD"))
    @HookOf("livingentity.on-equipped-item-broken")
    private void nortefen$broke(ItemStack broken, EquipmentSlot slot, CallbackInfo ci) {
        if (!((Object) this instanceof ServerPlayer p)) return;
        NortefenServer s = NortefenServer.of(p.level().getServer());
        if (s != null) {
            s.refill().broke(p, slot, broken);
        }
    }
}
