// Stand-in for Minecraft's NbtAccounter: counts the bytes read from an NBT stream against a quota.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("NBT tag too big: " + usage + " bytes, max " + quota);
    }

}
