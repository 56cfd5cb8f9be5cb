package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.AutoCollect;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * <p>Auto-collect: a server player's pickup goes through {@link AutoCollect#pickup} instead of the
 * plain inventory add.</p>
 */
@Mixin(ItemEntity.class)
abstract class ItemEntityMixin {
    @WrapOperation(method = "playerTouch", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"))
    @HookOf("itementity.player-touch")
    private boolean nortefen$autoCollect(Inventory inv, ItemStack stack, Operation<Boolean> original) {
        // Non-server players keep the vanilla add; AutoCollect calls it for whatever it does not take.
        if (!(inv.player instanceof ServerPlayer p)) {
            return original.call(inv, stack);
        }
        return AutoCollect.pickup(p, stack, st -> original.call(inv, st));
    }
}
