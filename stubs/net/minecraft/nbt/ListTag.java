// Stand-in for Minecraft's ListTag: an ordered list of tags; SNBT [a,b].
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public byte getId() { return 9; }
    @Override public Tag get(int i) { return tags.get(i); }
    @Override public int size() { return tags.size(); }
    @Override public Tag set(int i, Tag t) { return tags.set(i, Objects.requireNonNull(t)); }
    @Override public void add(int i, Tag t) { tags.add(i, Objects.requireNonNull(t)); }
    @Override public Tag remove(int i) { return tags.remove(i); }

    public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : tags) c.add(t.copy());
        return c;
    }

    /** Payload: element count, then each element as type id + payload (elements may differ in type). */
    public void write(DataOutput out) throws IOException {
        // Minecraft writes one type id and then the count; this stub writes the count and then an
        // id for each element.
        out.writeInt(tags.size());
        for (Tag t : tags) {
            out.writeByte(t.getId());
            t.write(out);
        }
    }

    @Override public String toString() { return tags.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]")); }
}
