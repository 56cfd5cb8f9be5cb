// Stand-in for Minecraft's EndTag: the empty value (NbtOps.empty()).
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    public byte getId() { return 0; }
    public Tag copy() { return this; }
    public void write(DataOutput out) {}
    @Override public String toString() { return "END"; }
}
