/*
 * Tells the refill service when a player's hand goes from holding something to empty across
 * interactOn, the call that uses a held item on an entity. The head hook stores a one-item copy of
 * the hand's stack in a field on the player. The return hook reads and clears that copy, then
 * calls refill().used, but only for a server player whose same hand is now empty.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <p>Reports a hand emptied by using its item on an entity through {@code interactOn}.</p>
 */
@Mixin(Player.class)
abstract class RefillPlayerMixin {
    /**
     * One-item copy taken at the head of interactOn; null when the hand was empty, which means
     * nothing is reported.
     */
    @Unique
    private @Nullable ItemStack nortefen$held;

    @Inject(method = "interactOn", at = @At("HEAD"))
    @HookOf("player.interact-on")
    private void nortefen$beforeInteract(Entity target, InteractionHand hand, Vec3 at, CallbackInfoReturnable<InteractionResult> cir) {
        // The copy is taken on both sides, but the return hook acts only for a ServerPlayer.
        ItemStack held = ((Player) (Object) this).getItemInHand(hand);
        nortefen$held = held.isEmpty() ? null : held.copyWithCount(1);
    }

    @Inject(method = "interactOn", at = @At("RETURN"))
    @HookOf("player.interact-on")
    private void nortefen$afterInteract(Entity target, InteractionHand hand, Vec3 at, CallbackInfoReturnable<InteractionResult> cir) {
        ItemStack held = nortefen$held;
        nortefen$held = null; // the field is shared across calls, so it must not outlive this one
        // A hand holding 1 item that gets consumed is reported; a hand holding 5 that drops to 4
        // is not, because it is not empty.
        if (held == null || !((Object) this instanceof ServerPlayer p) || !p.getItemInHand(hand).isEmpty()) {
            return;
        }
        NortefenServer s = NortefenServer.of(p.level().getServer());
        if (s != null) {
            s.refill().used(p, hand, held);
        }
    }
}
