package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.recipebook.ServerPlaceRecipe;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Crafting Link, server fill logic: the per-item grid pull and placing
 * the grid's items back go through the craft link.
 */
@Mixin(ServerPlaceRecipe.class)
abstract class ServerPlaceRecipeMixin {

	@Shadow @Final private Inventory inventory;
	@Shadow @Final private List<Slot> inputGridSlots;

	private static @Nullable NortefenServer nortefen$server(Inventory inv) {
		// A non-server owner yields null, and every hook then leaves the vanilla logic untouched.
		return inv.player instanceof ServerPlayer p
				? NortefenServer.of(p.level().getServer()) : null;
	}

	/**
	 * {@code moveItemToGrid} is handed to the craft link; a result of -2
	 * leaves the vanilla gather in place.
	 */
	@Inject(method = "moveItemToGrid", at = @At("HEAD"), cancellable = true)
	@HookOf("serverplacerecipe.move-item-to-grid")
	private void nortefen$bankFirst(Slot slot, Holder<Item> item, int count,
			CallbackInfoReturnable<Integer> cir) {
		var s = nortefen$server(this.inventory);
		if (s == null) return;
		// The cast holds because nortefen$server only returns non-null for a ServerPlayer.
		int left = s.craftLink().moveToGrid((ServerPlayer) this.inventory.player,
				slot, item, count);
		// The value -2 is the craft link's sentinel for "not handled". Any other value cancels the
		// vanilla gather and becomes the count left unplaced.
		if (left != -2) cir.setReturnValue(left);
	}

	/** {@code clearGrid}: items placed back go through the craft link. */
	@WrapOperation(method = "clearGrid",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/world/entity/player/Inventory;"
							+ "placeItemBackInInventory(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)V"))
	@HookOf("serverplacerecipe.clear-grid")
	private void nortefen$placeBack(Inventory inv, ItemStack stack, boolean drop,
			Prediction prediction, Operation<Void> original) {
		var s = nortefen$server(inv);
		// With no server, the stack goes straight back to the inventory as in vanilla.
		if (s == null) { original.call(inv, stack, drop, prediction); return; }
		// The craft link decides where the stack goes and calls the callback with whatever part
		// should still take the vanilla path. The drop flag and prediction are kept from the
		// original call.
		s.craftLink().placeBack(inv, stack, st -> original.call(inv, st, drop, prediction));
	}

	/**
	 * {@code testClearGrid}: the grid counts as clearable when the craft
	 * link says so; otherwise the vanilla check runs.
	 */
	@Inject(method = "testClearGrid", at = @At("HEAD"), cancellable = true)
	@HookOf("serverplacerecipe.test-clear-grid")
	private void nortefen$canClear(CallbackInfoReturnable<Boolean> cir) {
		var s = nortefen$server(this.inventory);
		// This check can only force true. A false from the craft link still lets the vanilla check
		// run, so it never blocks a clear vanilla would allow.
		if (s != null && s.craftLink().canClear((ServerPlayer) this.inventory.player,
				this.inputGridSlots))
			cir.setReturnValue(true);
	}
}
