package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Lets Nortefen take over a player's save, skipping the vanilla write when it does.</p>
 */
@Mixin(PlayerDataStorage.class)
abstract class PlayerDataStorageMixin {
    /**
     * When Nortefen has committed the player itself, the vanilla file write is cancelled.
     */
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    @HookOf("playerdatastorage.save")
    private void nortefen$commitInstead(Player player, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        NortefenServer s = NortefenServer.of(sp.level().getServer());
        // A false result, or no server state, leaves the vanilla save to run.
        if (s != null && s.onSave(player)) {
            ci.cancel();
        }
    }
}
