// Stand-in for Fabric's AttachmentTarget: an object that carries attachment values by type.
package net.fabricmc.fabric.api.attachment.v1;

import org.jspecify.annotations.Nullable;

public interface AttachmentTarget {
    <A> @Nullable A getAttached(AttachmentType<A> type);

    /** Sets (null removes) the value; returns the previous one. */
    <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value);
}
