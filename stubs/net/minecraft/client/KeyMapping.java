// Stand-in for Minecraft's KeyMapping: a named binding to a key, counting presses for consumeClick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
        resetMapping();
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean matches(KeyEvent e) {
        return !isUnbound() && key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == e.key();
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of the bound key counts one click on every mapping bound to it (as looked up at the last resetMapping). */
    public static void click(InputConstants.Key key) {
        for (KeyMapping k : BY_KEY.getOrDefault(key, List.of())) k.clickCount++;
    }

    /** Rebuilds the key lookup from the current bindings. */
    public static void resetMapping() {
        BY_KEY.clear();
        for (KeyMapping k : ALL.values())
            if (!k.isUnbound()) BY_KEY.computeIfAbsent(k.key, x -> new ArrayList<>()).add(k);
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));

        public static Category register(Identifier id) {
            Category c = new Category(id);
            if (!CATEGORIES.contains(c)) CATEGORIES.add(c);
            return c;
        }
    }
}
