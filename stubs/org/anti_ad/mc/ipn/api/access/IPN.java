// Stand-in for Inventory Profiles Next's API access point: the locked slots, settable by the host.
package org.anti_ad.mc.ipn.api.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class IPN {
    private static final IPN INSTANCE = new IPN();
    private final List<Object> lockedSlots = new ArrayList<>();

    private IPN() {}

    public static IPN getInstance() {
        return INSTANCE;
    }

    public Iterable<?> getLockedSlots() {
        return List.copyOf(lockedSlots);
    }

    /** Host operation: the slots the player has locked in IPN (what its lock UI would set). */
    public void setLockedSlots(Collection<?> slots) {
        lockedSlots.clear();
        lockedSlots.addAll(slots);
    }
}
