/*
 * Exercises three journal limits in one run: how many events may wait for a flush, how many bytes
 * a file may hold, and how many journal files stay in the folder.
 */
package com.nortefen.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NdjsonJournalTest {

    @Test
    void dropsPastPendingCapsPastBytesAndKeepsSixteenFiles(@TempDir Path dir) throws IOException {
        Path folder = dir.resolve("nortefen");
        Files.createDirectories(folder);
        // Twenty older files in the same naming pattern, so the new journal finds more than the
        // kept number to prune.
        for (int i = 0; i < 20; i++) Files.writeString(folder.resolve("server-20200101-0000" + (10 + i) + ".ndjson"), "");
        // 2 and 300 act as the pending-event and byte limits: five emits before a flush leave two
        // e lines and, first in the file, a journal.dropped line counting the other 3.
        var j = new NdjsonJournal(dir, "server", () -> 7, () -> "-", 2, 300, NdjsonJournal.KEEP_FILES);
        for (int i = 0; i < 5; i++) j.emit("e", l -> l.num("i", 1));
        j.flush();
        // Two padded events would push the file past 300 bytes, so one journal.capped line is
        // written instead, and the late event after it never appears.
        for (int i = 0; i < 2; i++) j.emit("e", l -> l.str("pad", "x".repeat(100)));
        j.flush();
        j.emit("late", l -> l.num("i", 2));
        j.close();

        List<JsonObject> lines = Files.readAllLines(j.file()).stream().map(s -> JsonParser.parseString(s).getAsJsonObject()).toList();
        assertEquals("journal.dropped", lines.get(0).get("type").getAsString());
        assertEquals(3, lines.get(0).get("events").getAsInt());
        assertEquals(List.of("journal.dropped", "e", "e", "journal.capped"),
                lines.stream().map(o -> o.get("type").getAsString()).toList());
        // Twenty old files plus the new one are pruned to 16.
        try (Stream<Path> files = Files.list(folder)) {
            assertEquals(16, files.count());
        }
    }
}
