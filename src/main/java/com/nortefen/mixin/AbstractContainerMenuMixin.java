/*
 * Wraps every container click on the server so the crafting link can look at a crafting menu both
 * before and after vanilla handles the click. The head hook asks CraftLink.beforeClick for a
 * Pattern and parks it in a field on the menu. The return hook takes that pattern back, clears the
 * field and passes it to afterClick, so the two hooks work as a pair on the same menu. Clients,
 * menus that are not crafting menus, and servers without Nortefen state skip both steps. Errors
 * are logged, not thrown into the click.
 */
package com.nortefen.mixin;

import com.nortefen.Nortefen;
import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;
import com.nortefen.server.CraftLink;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Lets the crafting link settle a click once the menu has produced its output.</p>
 */
@Mixin(AbstractContainerMenu.class)
abstract class AbstractContainerMenuMixin {
    /**
     * Holds a pattern only between the head and the return of one clicked call; null means there
     * is nothing to settle.
     */
    @Unique
    private CraftLink.Pattern nortefen$pattern;

    @Inject(method = "clicked", at = @At("HEAD"))
    @HookOf("abstractcontainermenu.clicked")
    private void nortefen$beforeClick(int slotIndex, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // Cleared first, so a pattern left by an earlier click, or one never set because of an
        // early return below, cannot reach this click's afterClick.
        nortefen$pattern = null;
        if (!(player instanceof ServerPlayer p)
                || !((Object) this instanceof AbstractCraftingMenu)) {
            return;
        }
        NortefenServer s = NortefenServer.of(p.level().getServer());
        if (s == null) {
            return;
        }
        try {
            // If beforeClick throws, the field stays null and afterClick still runs, with a null
            // pattern.
            nortefen$pattern = s.craftLink().beforeClick(p, (AbstractContainerMenu) (Object) this, slotIndex, input);
        } catch (RuntimeException e) {
            Nortefen.LOGGER.error("Nortefen could not read a crafting grid before a click", e);
        }
    }

    @Inject(method = "clicked", at = @At("RETURN"))
    @HookOf("abstractcontainermenu.clicked")
    private void nortefen$afterClick(int slotIndex, int button, ContainerInput input, Player player, CallbackInfo ci) {
        CraftLink.Pattern pattern = nortefen$pattern;
        // The field is cleared before any check, so it is empty again whichever way this method
        // exits.
        nortefen$pattern = null;
        if (!(player instanceof ServerPlayer p)
                || !((Object) this instanceof AbstractCraftingMenu)) {
            return;
        }
        NortefenServer s = NortefenServer.of(p.level().getServer());
        if (s == null) {
            return;
        }
        try {
            s.craftLink().afterClick(p, (AbstractContainerMenu) (Object) this, pattern);
        } catch (RuntimeException e) {
            // the click already happened; report the failure instead of rethrowing
            s.journal().emit("craft.click_error", l -> l.str("error", e.toString()));
            Nortefen.LOGGER.error("Nortefen could not settle a crafting grid after a click", e);
        }
    }
}
