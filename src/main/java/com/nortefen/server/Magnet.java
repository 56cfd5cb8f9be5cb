package com.nortefen.server;

import com.nortefen.NortefenAttachments;
import com.nortefen.mixin.ItemEntityAccessor;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.minecart.MinecartHopper;
import net.minecraft.world.level.block.HopperBlock;

import xaero.pac.common.server.api.OpenPACServerAPI;

/**
 * The magnet: pulls nearby dropped items toward players who have turned it on.
 */
public final class Magnet {

    static final double RADIUS = 3.0;

    /** Ticks between pulls. */
    static final int PERIOD = 2;

    private Magnet() {
    }

    public static void tick(NortefenServer nortefen, int gameTime) {
        // The check runs every PERIOD ticks; with PERIOD 2 items are pulled on even game ticks
        // only.
        if (gameTime % PERIOD != 0 || !nortefen.config().magnetAllowed()) return;

        double radius = nortefen.config().magnetRadius();

        for (var player : nortefen.server().getPlayerList().getPlayers()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            // Players whose client has not completed the handshake are never pulled for, even with
            // the preference set.
            if (!nortefen.handshakes().said(player)) continue;
            if (!NortefenAttachments.prefs(player).magnet()) continue;

            pull(player, radius);
        }
    }

    public static void pull(ServerPlayer player) {
        pull(player, RADIUS);
    }

    static void pull(ServerPlayer player, double radius) {
        var level = player.level();
        var feet = player.position();
        // Half the bounding-box height above the feet, so a 1.8-tall player is aimed at 0.9 above
        // the feet.
        var mouth = feet.add(0, player.getBbHeight() * 0.5, 0);
        var box = player.getBoundingBox().inflate(radius);
        for (var item : level.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive() && !e.getItem().isEmpty())) {
            var at = item.position();
            // The box is square, so this trims its corners to a horizontal circle; the height
            // check below keeps a separate vertical limit.
            if (Math.hypot(at.x - feet.x, at.z - feet.z) > radius) continue;
            if (Math.abs(at.y - feet.y) > radius) continue;
            if (!mayPull(player, item)) continue;

            var toward = mouth.subtract(at);
            double distance = toward.length();
            // Items already within 0.3 are left alone, which also keeps the division below away
            // from zero.
            if (distance < 0.3) continue;
            // Aim at the middle of the player's body; speed grows with distance, capped at 0.45 per tick.
            item.setDeltaMovement(toward.scale(Math.min(0.45, 0.12 + 0.1 * distance) / distance));
            // Without this flag clients would not see the new motion until the entity next syncs
            // on its own.
            item.needsSync = true;
        }
    }

    /**
     * Whether the magnet may pull this item toward the player. Not while it has a pickup delay, is
     * meant for someone else or has a thrower, sits in or above a hopper or next to a hopper
     * minecart, or is protected by a claim.
     */
    public static boolean mayPull(ServerPlayer player, ItemEntity item) {
        if (item.hasPickUpDelay()) return false;

        var raw = (ItemEntityAccessor) item;
        var target = raw.nortefen$target();
        if (target != null && !target.equals(player.getUUID())) return false;
        // Any thrown item is skipped, including ones this player threw.
        if (raw.nortefen$thrower() != null) return false;

        var here = item.blockPosition();
        if (item.level().getBlockState(here).getBlock() instanceof HopperBlock) return false;
        if (item.level().getBlockState(here.below()).getBlock() instanceof HopperBlock) return false;
        // A one-block margin around the item keeps hopper minecarts able to collect items beside
        // them.
        if (!item.level().getEntitiesOfClass(MinecartHopper.class, item.getBoundingBox().inflate(1.0)).isEmpty()) return false;

        return !OpacBridge.protects(player, item);
    }

    /** Keeps Open Parties and Claims classes from loading unless that mod is installed. */
    static final class OpacBridge {
        /**
         * Checked once when the bridge class first loads; the result never changes afterwards.
         */
        private static final boolean LOADED = FabricLoader.getInstance().isModLoaded("openpartiesandclaims");

        private OpacBridge() {
        }

        static boolean protects(ServerPlayer player, ItemEntity item) {
            if (!LOADED) return false;
            try {
                // OpenPACServerAPI is only referenced inside Holder, so its classes are resolved
                // only once this line runs.
                return Holder.protects(player, item);
            } catch (LinkageError | RuntimeException e) {
                // Failing closed means a broken or mismatched claims mod stops the magnet instead
                // of pulling protected items.
                return true; // on failure, treat the item as protected
            }
        }

        private static final class Holder {
            static boolean protects(ServerPlayer player, ItemEntity item) {
                return OpenPACServerAPI.get(player.level().getServer())
                        .getChunkProtection().onItemPickup(player, item);
            }
        }
    }
}
