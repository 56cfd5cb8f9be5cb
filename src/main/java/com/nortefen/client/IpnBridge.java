package com.nortefen.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.anti_ad.mc.ipn.api.access.IPN;

/**
 * Reads IPN (Inventory Profiles Next): which inventory slots the player has
 * locked. Optional dependency. Everything is behind a {@link #loaded()} check so
 * the optional classes are never touched when IPN is absent.
 */
public final class IpnBridge {
  private IpnBridge() {
  }

  public static boolean loaded() {
    // Checked on every call; the mod id must match IPN's own id for the bridge to see it.
    return FabricLoader.getInstance().isModLoaded("inventoryprofilesnext");
  }

  /** The locked inventory slot indices. Empty, never throwing, when IPN is absent. */
  public static List<Integer> lockedSlots() {
    if (!loaded()) {
      return List.of();
    }
    try {
      return Holder.locked();
    } catch (LinkageError | RuntimeException e) {
      return List.of();
    }
  }

  // Kept in its own class so IPN's classes are only loaded once this runs.
  private static final class Holder {
    static List<Integer> locked() {
      List<Integer> out = new ArrayList<>();
      for (Object o : IPN.getInstance().getLockedSlots()) {
        // Non-Integer entries are dropped rather than failing the whole list.
        if (o instanceof Integer i) {
          out.add(i);
        }
      }
      return out;
    }
  }
}
