package com.nortefen.client.mixin;

import com.nortefen.core.pin.HookOf;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a container screen's grid origin, {@code leftPos} and {@code topPos},
 * which are assigned inside init.
 */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
  /**
   * Only meaningful after the screen's init has assigned these fields; read earlier they hold
   * defaults.
   */
  @HookOf("abstractcontainerscreen.init") @Accessor("leftPos") int nortefen$leftPos();

  @HookOf("abstractcontainerscreen.init") @Accessor("topPos") int nortefen$topPos();
}
