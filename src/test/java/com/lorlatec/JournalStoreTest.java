/*
 * Checks JournalStore and JournalText.preview. Two stores on one directory append concurrently,
 * and a snapshot must hold every line whole. Appending past the size bound trims the file to whole
 * lines under the keep size. tail returns the newest characters, as a fresh store reads them from
 * disk.
 */
package com.lorlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JournalStoreTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The service and the activity each hold a store on the same file, as the app runs them. */
    @Test public void activityRestoresAndSnapshotsWhatBothInstancesWrote() throws Exception {
        File dir = folder.getRoot();
        JournalStore activity = new JournalStore(dir), service = new JournalStore(dir);
        // A fresh directory gives an empty tail, not an error.
        assertEquals("", activity.tail(131072));
        Thread writer = new Thread(() -> { try { for (int i = 0; i < 300; i++) service.append("служба " + i + "\n"); } catch (Exception e) { throw new RuntimeException(e); } });
        writer.start();
        for (int i = 0; i < 300; i++) activity.append("экран " + i + "\n");
        writer.join();
        File snapshot = folder.newFile("snapshot.txt");
        activity.snapshot(snapshot);
        String all = new String(Files.readAllBytes(snapshot.toPath()), StandardCharsets.UTF_8);
        // 600 lines, each matching the pattern: no line from either writer was lost, merged or
        // split.
        assertEquals(600, all.split("\n").length);
        for (String line : all.split("\n")) assertTrue(line, line.matches("(служба|экран) \\d+"));
        // A third store reads the same file, and tail(20) equals the last 20 characters, Cyrillic
        // included.
        assertEquals(all.substring(all.length() - 20), new JournalStore(dir).tail(20));
    }

    @Test public void journalIsBoundedAndKeepsWholeLines() throws Exception {
        JournalStore store = new JournalStore(folder.getRoot());
        // 99 two-byte UTF-8 characters plus a newline: 199 bytes and 100 characters per line.
        String line = "Ж".repeat(99) + "\n";
        // MAX_BYTES / 199 + 1 appends are enough to go over MAX_BYTES and trigger trimming.
        for (int i = 0; i < JournalStore.MAX_BYTES / 199 + 1; i++) store.append(line);
        File file = new File(folder.getRoot(), "journal.txt");
        assertTrue(file.length() <= JournalStore.KEEP_BYTES);
        // A length that is a multiple of 199 shows trimming cut only between whole lines.
        assertEquals(0, file.length() % 199);
        assertEquals(line, store.tail(100));
    }

    @Test public void previewKeepsTheLastLines() {
        // The last n lines are kept, with or without a trailing newline. Asking for more lines
        // than exist returns the text unchanged.
        assertEquals("b\nc\n", JournalText.preview("a\nb\nc\n", 2));
        assertEquals("b\nc", JournalText.preview("a\nb\nc", 2));
        assertEquals("a\nb\n", JournalText.preview("a\nb\n", 80));
        assertEquals("", JournalText.preview("", 80));
    }
}
