/*
 * Hooks the two menus that have a crafting grid: the crafting table and the player inventory. When
 * either menu closes, its input grid container is handed to CraftLink.returnGrid before vanilla's
 * removed code runs. A shift-click leftover that vanilla would drop as an item entity is first
 * offered to the bank, and the real drop happens only when CraftLink declines it. Both hooks leave
 * vanilla alone for client players and on servers without Nortefen state.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;
import com.nortefen.server.NortefenServer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>The two hooks shared by the crafting table and the inventory crafting grid.</p>
 */
@Mixin({CraftingMenu.class, InventoryMenu.class})
abstract class CraftingGridMenusMixin {
    // Returns null for client players and for servers without Nortefen state; both hooks treat
    // null as leaving vanilla's behaviour unchanged.
    private static @Nullable NortefenServer nortefen$server(Player player) {
        return player instanceof ServerPlayer p ? NortefenServer.of(p.level().getServer()) : null;
    }

    // At HEAD, so CraftLink gets the grid before vanilla's own removed code touches the same
    // container.
    @Inject(method = "removed", at = @At("HEAD"))
    @HookOf({"craftingmenu.removed", "inventorymenu.removed"})
    private void nortefen$returnGrid(Player player, CallbackInfo ci) {
        NortefenServer s = nortefen$server(player);
        if (s == null) {
            return;
        }
        AbstractCraftingMenu self = (AbstractCraftingMenu) (Object) this;
        // A menu with no input slots has no grid container to return, and getFirst would fail on
        // the empty list.
        if (self.getInputGridSlots().isEmpty()) {
            return;
        }
        // The first input slot's container is taken as the whole grid and cast to
        // CraftingContainer.
        s.craftLink().returnGrid(player, (CraftingContainer) self.getInputGridSlots().getFirst().container);
    }

    /**
     * Sends what a shift-click would drop into the bank instead, when the bank takes it.
     */
    @WrapOperation(method = "quickMoveStack", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;drop(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)Lnet/minecraft/world/entity/item/ItemEntity;"))
    @HookOf({"craftingmenu.quick-move-stack", "inventorymenu.quick-move-stack"})
    private @Nullable ItemEntity nortefen$leftoverToBank(Player who, ItemStack stack, boolean thrown, Prediction prediction,
                                                        Operation<ItemEntity> original) {
        NortefenServer s = nortefen$server(who);
        if (s != null && s.craftLink().bankInsteadOfDrop(who, stack)) {
            // Returns null instead of the dropped ItemEntity, because the stack went to the bank
            // and no entity was created.
            return null;
        }
        // When the bank declines, or there is no Nortefen state, the original drop runs with its
        // arguments unchanged.
        return original.call(who, stack, thrown, prediction);
    }
}
