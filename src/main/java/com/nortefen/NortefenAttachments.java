package com.nortefen;

import com.nortefen.player.Prefs;
import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.entity.player.Player;

/**
 * Data-attachment types.
 * <p>
 * Both copy-on-death: a respawning player keeps their generation and preferences.
 */
public final class NortefenAttachments {
    private NortefenAttachments() {}

    /** Player generation. */
    public static final AttachmentType<Long> GEN = AttachmentRegistry.create(Nortefen.id("gen"),
            b -> b.persistent(Codec.LONG).copyOnDeath());

    /** Per-player browser preferences. */
    public static final AttachmentType<Prefs> PREFS = AttachmentRegistry.create(Nortefen.id("prefs"),
            b -> b.persistent(Prefs.CODEC).copyOnDeath());

    /** Reads a player's preferences; never {@code null}, {@link Prefs#DEFAULT} when unset. */
    public static Prefs prefs(Player p) {
        // An unset attachment reads as null, which is mapped to the shared default instead of
        // being stored.
        Prefs prefs = p.getAttached(PREFS);
        return prefs == null ? Prefs.DEFAULT : prefs;
    }

    /** Force class init (and thus registration) at mod init. */
    public static void init() {}
}
