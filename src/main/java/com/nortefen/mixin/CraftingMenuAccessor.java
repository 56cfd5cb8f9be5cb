/*
 * Exposes CraftingMenu's private access field, the ContainerLevelAccess the menu was opened with.
 */
package com.nortefen.mixin;

import com.nortefen.core.pin.HookOf;

import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * <p>"Which block backs this crafting menu".</p>
 */
@Mixin(CraftingMenu.class)
public interface CraftingMenuAccessor {
    /**
     * Mixin generates this getter for the field named access; there is no setter.
     */
    @Accessor("access")
    @HookOf("craftingmenu.removed")
    ContainerLevelAccess nortefen$access();
}
