/*
 * Hooks the server's handling of item use, both in the air and on a block, so that a use which
 * leaves the hand empty triggers a refill of that hand. Each HEAD injection records a one-count
 * copy of the stack about to be used in an instance field. The matching RETURN injection takes
 * that copy, clears the field, checks the hand and passes the copy to the server's refill service.
 * The next HEAD always overwrites the field, so a copy never outlives one use.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Consume-to-empty refill trigger on the interaction seam. Capture a
 * one-count copy of the used stack before the use, then after — if the
 * hand is now empty — ask the refill service to refill it.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class RefillTriggersMixin {

	@Shadow @Final protected ServerPlayer player;

	/** The used stack, before the use (count normalized to 1). */
	@Unique private @Nullable ItemStack nortefen$held;

	@Unique
	private void nortefen$before(ItemStack stack) {
		// An empty stack is stored as null so the later check skips the refill. A separate
		// one-count copy is kept because the use may change the stack passed in; a stack of 16 is
		// recorded as 1 of the same item.
		this.nortefen$held = stack.isEmpty() ? null : stack.copyWithCount(1);
	}

	@Unique
	private void nortefen$after(ServerPlayer who, InteractionHand hand) {
		ItemStack held = this.nortefen$held;
		// The field is cleared before any check, so each capture is handed over at most once.
		this.nortefen$held = null;
		// A refill is asked for only when something was held and the hand is now empty, for
		// example after the last item of a stack is used.
		if (held == null || !who.getItemInHand(hand).isEmpty()) return;
		// There may be no server instance; in that case nothing is refilled.
		var s = NortefenServer.of(who.level().getServer());
		if (s != null) s.refill().used(who, hand, held);
	}

	// ---- item in hand ----

	@Inject(method = "useItem", at = @At("HEAD"))
	@HookOf("serverplayergamemode.use-item")
	private void nortefen$beforeUse(ServerPlayer who, Level level, ItemStack stack,
			InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		this.nortefen$before(stack);
	}

	@Inject(method = "useItem", at = @At("RETURN"))
	@HookOf("serverplayergamemode.use-item")
	private void nortefen$afterUse(ServerPlayer who, Level level, ItemStack stack,
			InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		this.nortefen$after(who, hand);
	}

	// ---- item on a block ----

	@Inject(method = "useItemOn", at = @At("HEAD"))
	@HookOf("serverplayergamemode.use-item-on")
	private void nortefen$beforeUseOn(ServerPlayer who, Level level, ItemStack stack,
			InteractionHand hand, BlockHitResult hit,
			CallbackInfoReturnable<InteractionResult> cir) {
		// The block-use path shares the same field and logic as the plain use above.
		this.nortefen$before(stack);
	}

	@Inject(method = "useItemOn", at = @At("RETURN"))
	@HookOf("serverplayergamemode.use-item-on")
	private void nortefen$afterUseOn(ServerPlayer who, Level level, ItemStack stack,
			InteractionHand hand, BlockHitResult hit,
			CallbackInfoReturnable<InteractionResult> cir) {
		this.nortefen$after(who, hand);
	}
}
