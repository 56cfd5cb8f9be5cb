/*
 * Lets the server's craft link watch each take from the crafting result slot. At HEAD the craft
 * link's beforeTake reads the crafting grid and returns a map of input counts, which is stored in
 * a field. At RETURN that map is cleared from the field and passed to afterTake with the same
 * player and grid. During the take, each drop of a leftover item is first offered to the craft
 * link and is dropped only when the link declines it. None of these steps runs its craft link call
 * when the player is not a ServerPlayer or no server instance exists.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Crafting Link, take phase: before {@code onTake} the craft link captures
 * the inputs, after it the craft link is handed that capture, and
 * remainders that would be dropped go to the bank when it accepts them.
 */
@Mixin(ResultSlot.class)
abstract class ResultSlotMixin {

	@Shadow @Final private CraftingContainer craftSlots;
	@Shadow @Final private Player player;

	/** Input counts captured at HEAD, handed over at RETURN. */
	@Unique private @Nullable Map<Integer, Integer> nortefen$before;

	@Unique
	private @Nullable NortefenServer nortefen$server() {
		// Yields null for players that are not ServerPlayer and whenever no server instance is
		// found.
		return this.player instanceof ServerPlayer p
				? NortefenServer.of(p.level().getServer()) : null;
	}

	@Inject(method = "onTake", at = @At("HEAD"))
	@HookOf("resultslot.on-take")
	private void nortefen$beforeTake(Player taker, ItemStack carried,
			CallbackInfo ci) {
		var s = nortefen$server();
		// Null is stored when there is no server instance, so afterTake can receive null.
		this.nortefen$before = s == null ? null
				: s.craftLink().beforeTake(this.player, this.craftSlots);
	}

	@Inject(method = "onTake", at = @At("RETURN"))
	@HookOf("resultslot.on-take")
	private void nortefen$afterTake(Player taker, ItemStack carried,
			CallbackInfo ci) {
		Map<Integer, Integer> before = this.nortefen$before;
		// The field is cleared before the hand-over so the next take starts without a leftover
		// capture.
		this.nortefen$before = null;
		var s = nortefen$server();
		if (s != null)
			s.craftLink().afterTake(this.player, this.craftSlots, before);
	}

	/** Remainder overflow into the bank instead of being dropped. */
	@WrapOperation(method = "onTake",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/world/entity/player/Player;"
							+ "drop(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)"
							+ "Lnet/minecraft/world/entity/item/ItemEntity;"))
	@HookOf("resultslot.on-take")
	private @Nullable ItemEntity nortefen$remainderToBank(Player who, ItemStack stack,
			boolean thrown, Prediction prediction,
			Operation<ItemEntity> original) {
		var s = nortefen$server();
		// Returning null means no item entity is spawned, because the craft link has already
		// accepted the stack.
		if (s != null && s.craftLink().bankInsteadOfDrop(who, stack)) return null;
		// When the link declines, the original drop runs with unchanged arguments.
		return original.call(who, stack, thrown, prediction);
	}
}
