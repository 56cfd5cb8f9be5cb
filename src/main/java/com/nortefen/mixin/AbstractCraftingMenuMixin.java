/*
 * Runs after vanilla has counted a crafting menu's contents for recipe matching, and adds bank
 * stock to the same StackedItemContents. On the client the CraftLink.clientAccount callback adds
 * it; on the server the server's CraftLink does. A menu with no owner, or a server without
 * Nortefen state, keeps vanilla's count as it is.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;
import com.nortefen.server.CraftLink;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractCraftingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Adds bank stock to the contents a crafting menu counts for recipes.</p>
 */
@Mixin(AbstractCraftingMenu.class)
abstract class AbstractCraftingMenuMixin {
    @Shadow
    protected abstract Player owner();

    /**
     * Injected at TAIL, so the bank stock is added on top of what vanilla has already counted.
     */
    @Inject(method = "fillCraftSlotsStackedContents", at = @At("TAIL"))
    @HookOf("abstractcraftingmenu.fill-craft-slots-stacked-contents")
    private void nortefen$bankStock(StackedItemContents contents, CallbackInfo ci) {
        AbstractCraftingMenu self = (AbstractCraftingMenu) (Object) this;
        Player owner = owner();
        if (owner == null) {
            return;
        }
        // The client has no NortefenServer, so it goes through the static callback and returns
        // before the server branch.
        if (owner.level().isClientSide()) {
            CraftLink.clientAccount.accept(self, contents);
            return;
        }
        if (owner instanceof ServerPlayer p) {
            NortefenServer s = NortefenServer.of(p.level().getServer());
            if (s != null) {
                // If there is no Nortefen server state, vanilla's count is left unchanged.
                s.craftLink().account(p, self, contents);
            }
        }
    }
}
