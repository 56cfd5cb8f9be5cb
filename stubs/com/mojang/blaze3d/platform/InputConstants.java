// Stand-in for Minecraft's InputConstants: key types and cached key objects by code; no GLFW.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * Key.toString gives type and code, such as KEYBOARD:-1 for UNKNOWN, whereas Minecraft's Key gives
 * its name, such as key.keyboard.unknown.
 */
public final class InputConstants {
    private InputConstants() {}

    public enum Type {
        KEYBOARD, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
