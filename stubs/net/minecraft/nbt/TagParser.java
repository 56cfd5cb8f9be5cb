// Stand-in for Minecraft's TagParser: reads the SNBT that Tag.toString() writes.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?\\d+");
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private final String s;
    private int pos;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skipSpace();
        CompoundTag tag = p.compound();
        p.skipSpace();
        if (p.pos < text.length()) throw p.error("Trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        return new CommandSyntaxException(what + " at position " + pos + ": " + s.substring(0, Math.min(pos, s.length())) + "<--[HERE]");
    }

    private void skipSpace() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private boolean take(char c) {
        skipSpace();
        if (pos < s.length() && s.charAt(pos) == c) { pos++; return true; }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!take(c)) throw error("Expected '" + c + "'");
    }

    private Tag value() throws CommandSyntaxException {
        skipSpace();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return compound();
        // Handles only plain lists. The typed array forms [B;...], [I;...] and [L;...], which
        // Minecraft's parser reads, are not recognised.
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        String token = unquoted();
        if (token.isEmpty()) throw error("Expected value");
        return typed(token);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (take('}')) return tag;
        do {
            skipSpace();
            String key = pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
        } while (take(','));
        expect('}');
        return tag;
    }

    private ListTag list() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        if (take(']')) return list;
        do list.add(value()); while (take(','));
        expect(']');
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return b.toString();
            if (c == '\\') {
                if (pos >= s.length()) break;
                // Any escaped character is kept as itself, so a backslash followed by n gives n.
                // Minecraft's parser does not take arbitrary escapes this way.
                c = s.charAt(pos++);
            }
            b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    /**
     * Accepts any Unicode letter or digit. Minecraft allows only ASCII letters, digits and _ - . +
     * in unquoted text.
     */
    private String unquoted() {
        int start = pos;
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "._+-".indexOf(s.charAt(pos)) >= 0)) pos++;
        return s.substring(start, pos);
    }

    /** 1b, 2s, 3, 4L, 1.5f, 2.0d, true/false; anything else is an unquoted string. */
    private static Tag typed(String t) {
        String body = t.substring(0, t.length() - 1);
        try {
            switch (Character.toLowerCase(t.charAt(t.length() - 1))) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    if (INT.matcher(t).matches()) return IntTag.valueOf(Integer.parseInt(t));
                    if (DOUBLE.matcher(t).matches()) return DoubleTag.valueOf(Double.parseDouble(t));
            }
        } catch (NumberFormatException e) {
            // not a number of that type: read as a string below
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) return ByteTag.valueOf(t.equalsIgnoreCase("true"));
        return StringTag.valueOf(t);
    }
}
