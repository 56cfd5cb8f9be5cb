// Stand-in for Fabric's AttachmentType: an attachment id, its save codec (null: not saved) and copy-on-death.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public record AttachmentType<A>(Identifier identifier, @Nullable Codec<A> persistenceCodec, boolean copyOnDeath) {
}
