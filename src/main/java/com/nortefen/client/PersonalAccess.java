package com.nortefen.client;

import com.nortefen.Nortefen;
import com.nortefen.client.mixin.ContainerScreenAccessor;
import com.nortefen.net.Payloads;
import com.nortefen.registry.NortefenRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Opens the personal bank. A key and a button on the inventory screen both send
 * the same open request.
 */
public final class PersonalAccess {
  private PersonalAccess() {
  }

  // When BankChest is present it owns personal-bank access, so Nortefen gives its key
  // no default and adds no button.
  static final boolean BANK_CHEST = FabricLoader.getInstance().isModLoaded("bankchest");

  /**
   * Offsets from the inventory screen's grid origin, not screen coordinates.
   */
  private static final int BUTTON_X = 145;
  private static final int BUTTON_Y = 58;

  /**
   * Registered at class load, so the mapping exists before options are read and saved.
   */
  static final KeyMapping OPEN = KeyMappingHelper.registerKeyMapping(new KeyMapping(
      "key.nortefen.open_personal",
      InputConstants.Type.KEYBOARD,
      // Unbound by default when BankChest is present.
      BANK_CHEST ? InputConstants.UNKNOWN.getValue() : 5,
      KeyMapping.Category.register(Nortefen.id("controls"))));

  /** On the client, once. */
  static void init() {
    ClientTickEvents.END_CLIENT_TICK.register(mc -> {
      // Drains every queued press; presses while a screen is open or with no player are consumed
      // and dropped, not deferred.
      while (OPEN.consumeClick()) {
        if (mc.gui.screen() == null && mc.player != null) {
          open();
        }
      }
    });
    ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
      // Only when Nortefen owns personal access.
      if (!BANK_CHEST && screen instanceof InventoryScreen inv && ClientBank.INSTANCE.welcomed()) {
        Screens.getWidgets(screen).add(new Button(inv));
      }
    });
    // Runs once the game's options are loaded, so the binding can be saved.
    ClientLifecycleEvents.CLIENT_STARTED.register(PersonalAccess::bindOnce);
  }

  /**
   * Bind the open key to its default, once per profile, if it is unbound. A marker
   * in nortefen-client.json records that this ran, so a player who unbinds it later
   * keeps it unbound.
   */
  private static void bindOnce(Minecraft mc) {
    // When BankChest owns personal access, Nortefen leaves the key alone.
    if (BANK_CHEST) {
      return;
    }
    Path file = FabricLoader.getInstance().getConfigDir().resolve("nortefen-client.json");
    JsonObject json = new JsonObject();
    try {
      if (Files.isRegularFile(file)) {
        json = JsonParser.parseString(
            Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
      }
    } catch (IOException | RuntimeException e) {
      json = new JsonObject();
    }
    // Once the marker is true the key is never touched again, even if the player has since unbound
    // it.
    if (json.has("personalKeyBound") && json.get("personalKeyBound").getAsBoolean()) {
      return;
    }
    // An existing binding, default or chosen, is kept; only the marker is written.
    if (OPEN.isUnbound()) {
      OPEN.setKey(InputConstants.Type.KEYBOARD.getOrCreate(5));
      // Refreshes the key lookup so the new binding takes effect at once, then saves so it
      // survives a restart.
      KeyMapping.resetMapping();
      mc.options.save();
    }
    json.addProperty("personalKeyBound", true);
    try {
      // Written to a sibling temp file and moved over, so a crash mid-write cannot leave a
      // half-written config.
      Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
      Files.writeString(tmp, json.toString(), StandardCharsets.UTF_8);
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // A failed write only logs; the next start will see no marker and try binding again.
      Nortefen.LOGGER.warn("Nortefen could not record that the personal bank key was bound: {}", e.toString());
    }
  }

  /** Ask for the personal bank, once the player has been welcomed. */
  static void open() {
    if (!ClientBank.INSTANCE.welcomed()) {
      return;
    }
    ClientPlayNetworking.send(new Payloads.OpenPersonal());
  }

  /**
   * A 18x18 slot-styled button showing a coffer, placed relative to the inventory
   * screen's grid origin and re-placed every frame.
   */
  private static final class Button extends AbstractWidget {
    private final InventoryScreen screen;

    Button(InventoryScreen screen) {
      super(((ContainerScreenAccessor) screen).nortefen$leftPos() + BUTTON_X,
        ((ContainerScreenAccessor) screen).nortefen$topPos() + BUTTON_Y, 18, 18,
        Component.translatable("nortefen.ui.open_personal"));
      this.screen = screen;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
      ContainerScreenAccessor at = (ContainerScreenAccessor) screen;
      // Re-placed every frame because leftPos and topPos change when the screen is re-laid out,
      // for example by the recipe book.
      setX(at.nortefen$leftPos() + BUTTON_X);
      setY(at.nortefen$topPos() + BUTTON_Y);
      // With 18x18 bounds the 16px item sits inside a one-pixel border, hence the +1 offset below.
      int x0 = getX(), y0 = getY(), x1 = x0 + width, y1 = y0 + height;
      boolean hover = isHoveredOrFocused();
      // Drawn like an inventory slot: dark top and left edge, white bottom and
      // right edge; the field lightens on hover.
      g.fill(x0, y0, x1, y1, hover ? 0xFFAFAFAF : 0xFF8B8B8B);
      g.fill(x0, y0, x1, y0 + 1, 0xFF373737);
      g.fill(x0, y0, x0 + 1, y1, 0xFF373737);
      g.fill(x0, y1 - 1, x1, y1, 0xFFFFFFFF);
      g.fill(x1 - 1, y0, x1, y1, 0xFFFFFFFF);
      g.item(new ItemStack(NortefenRegistry.COFFER_ITEM), x0 + 1, y0 + 1);
      if (hover) {
        g.setTooltipForNextFrame(Minecraft.getInstance().font, getMessage(), mx, my);
      }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
      PersonalAccess.open();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
      out.add(NarratedElementType.TITLE, getMessage());
    }
  }
}
