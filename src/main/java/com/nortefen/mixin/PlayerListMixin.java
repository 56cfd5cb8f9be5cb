/*
 * Links Nortefen's server state to PlayerList at four points. saveAll is bracketed by beginSaveAll
 * at its head and endSaveAll at its return, so the per-player saves inside the run happen between
 * the two calls. When a player is removed, closeForSave runs before vanilla's removal, and left
 * gets the player's UUID after it. A login that vanilla allows can still be refused by Nortefen's
 * gate. Every hook does nothing when the server has no Nortefen state.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <p>Brackets saving all players and a player's removal so the coffer is committed with them.</p>
 */
@Mixin(PlayerList.class)
abstract class PlayerListMixin {
    /**
     * The server this list belongs to; each hook uses it to look up Nortefen's state again on
     * every call.
     */
    @Shadow
    @Final
    private MinecraftServer server;

    /**
     * Opens the save run that the RETURN hook below closes with endSaveAll.
     */
    @Inject(method = "saveAll", at = @At("HEAD"))
    @HookOf("playerlist.save-all")
    private void nortefen$commitOnce(CallbackInfo ci) {
        NortefenServer s = NortefenServer.of(server);
        if (s != null) {
            s.beginSaveAll();
        }
    }

    @Inject(method = "saveAll", at = @At("RETURN"))
    @HookOf("playerlist.save-all")
    private void nortefen$commitDone(CallbackInfo ci) {
        NortefenServer s = NortefenServer.of(server);
        if (s != null) {
            s.endSaveAll();
        }
    }

    /**
     * At HEAD, so closeForSave runs while the player is still in the list, before any of vanilla's
     * removal code.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    @HookOf("playerlist.remove")
    private void nortefen$stowBeforeSave(ServerPlayer player, CallbackInfo ci) {
        NortefenServer s = NortefenServer.of(server);
        if (s != null) {
            s.closeForSave(player);
        }
    }

    /**
     * At RETURN, after vanilla has finished removing the player, only the UUID is passed on to
     * left.
     */
    @Inject(method = "remove", at = @At("RETURN"))
    @HookOf("playerlist.remove")
    private void nortefen$forget(ServerPlayer player, CallbackInfo ci) {
        NortefenServer s = NortefenServer.of(server);
        if (s != null) {
            s.left(player.getUUID());
        }
    }

    /**
     * Lets Nortefen refuse a login that vanilla would allow.
     */
    @Inject(method = "canPlayerLogin", at = @At("RETURN"), cancellable = true)
    @HookOf("playerlist.can-player-login")
    private void nortefen$gate(SocketAddress address, NameAndId who, CallbackInfoReturnable<Component> cir) {
        // A refusal vanilla already gave is kept. Nortefen only adds refusals, never lifts one.
        if (cir.getReturnValue() != null) {
            return;
        }
        NortefenServer s = NortefenServer.of(server);
        if (s == null) return;
        // A null result from gate allows the login. A non-null Component replaces vanilla's null
        // result and becomes the refusal message.
        Component refusal = s.gate(who);
        if (refusal != null) {
            cir.setReturnValue(refusal);
        }
    }
}
