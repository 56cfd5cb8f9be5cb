// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import org.jspecify.annotations.Nullable;

public class MutableComponent implements Component {
    /**
     * Accepts %d as well as %s. Minecraft's translatable text treats only %s and %% as
     * placeholders.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static @Nullable Map<String, String> lang;

    private final @Nullable String literal;
    private final @Nullable String key;
    private final @Nullable String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(@Nullable String literal, @Nullable String key, @Nullable String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /**
     * Only colours and underline change the style, because this stub's Style holds just those two.
     * Minecraft's Style also records bold, italic and the other formats.
     */
    public MutableComponent withStyle(ChatFormatting format) { style = style.applyFormat(format); return this; }

    public MutableComponent withColor(int rgb) { style = style.withColor(rgb); return this; }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override public Style getStyle() { return style; }

    /** Own text (literal, or translation with its arguments filled in, else the key), then the siblings'. */
    @Override public String getString() {
        StringBuilder sb = new StringBuilder();
        if (literal != null) sb.append(literal);
        else translate(sb);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    private void translate(StringBuilder sb) {
        String pattern = language().get(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        Matcher m = ARG.matcher(pattern);
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                rep = i >= 0 && i < args.length ? argString(args[i]) : m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
    }

    private static String argString(Object a) { return a instanceof Component c ? c.getString() : String.valueOf(a); }

    /** Translations from assets/<ns>/lang/en_us.json for the namespaces found on the classpath. */
    private static synchronized Map<String, String> language() {
        if (lang == null) {
            lang = new HashMap<>();
            for (String ns : List.of("minecraft", "nortefen")) {
                try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                    if (in == null) continue;
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    o.entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                } catch (Exception e) {
                    throw new IllegalStateException("Unreadable language file for " + ns, e);
                }
            }
        }
        return lang;
    }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(literal, c.literal) && Objects.equals(key, c.key)
                && Objects.equals(fallback, c.fallback) && Arrays.equals(args, c.args)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.hashCode(args), style, siblings); }

    @Override public String toString() { return getString(); }
}
