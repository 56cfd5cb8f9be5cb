package com.nortefen.core.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonLineTest {
    @Test
    void outputParsesAsStrictJsonWithTheGivenFields() {
        String tricky = "q\"b\\s/\n\r\t\u0000\u001f\u007f\u2028\u2029é😀";
        String line = new JsonLine("ev\"t").str("s", tricky).str("k\"ey", "v").str("none", null)
                .num("n", Long.MIN_VALUE).bool("b", false).strings("l", List.of("a", tricky)).strings("e", List.of())
                .close();
        // One object per line: nothing that a reader could take as a line break.
        for (String brk : List.of("\n", "\r", "\u2028", "\u2029")) assertFalse(line.contains(brk));

        JsonObject o = new GsonBuilder().setStrictness(Strictness.STRICT).create().fromJson(line, JsonObject.class);
        assertEquals(List.of("type", "s", "k\"ey", "none", "n", "b", "l", "e"), List.copyOf(o.keySet()));
        assertEquals("ev\"t", o.get("type").getAsString());
        assertEquals(tricky, o.get("s").getAsString());
        assertEquals("v", o.get("k\"ey").getAsString());
        assertTrue(o.get("none").isJsonNull());
        assertEquals(Long.MIN_VALUE, o.get("n").getAsLong());
        assertFalse(o.get("b").getAsBoolean());
        JsonArray l = o.getAsJsonArray("l");
        assertEquals(List.of("a", tricky), List.of(l.get(0).getAsString(), l.get(1).getAsString()));
        assertEquals(2, l.size());
        assertTrue(o.getAsJsonArray("e").isEmpty());
    }
}
