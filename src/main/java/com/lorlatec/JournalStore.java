/*
 * The session journal on disk (filesDir/journal.txt, UTF-8). The activity and the session service
 * each hold an instance on the same file at once, so every access takes one lock per file. The
 * file is bounded: past MAX_BYTES only its last KEEP_BYTES, from a line start, are kept.
 */
package com.lorlatec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class JournalStore {
    static final long MAX_BYTES = 2 * 1024 * 1024, KEEP_BYTES = 1024 * 1024;
    private static final Map<String, Object> LOCKS = new HashMap<>();
    private final File file;
    private final Object lock;

    JournalStore(File filesDir) {
        file = new File(filesDir, "journal.txt");
        synchronized (LOCKS) { lock = LOCKS.computeIfAbsent(file.getAbsolutePath(), path -> new Object()); }
    }

    /** The last maxChars characters of the journal; "" when there is none yet. */
    String tail(int maxChars) throws IOException {
        synchronized (lock) {
            if (!file.isFile()) return "";
            String text = new String(last((long) maxChars * 4), StandardCharsets.UTF_8);
            return text.length() > maxChars ? text.substring(text.length() - maxChars) : text;
        }
    }

    void append(String text) throws IOException {
        synchronized (lock) {
            try (FileOutputStream out = new FileOutputStream(file, true)) { JournalText.write(out, text); }
            if (file.length() <= MAX_BYTES) return;
            byte[] kept = last(KEEP_BYTES);
            int start = 0;
            while (start < kept.length && kept[start++] != '\n') {}
            File trimmed = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(trimmed)) { out.write(kept, start, kept.length - start); }
            Files.move(trimmed.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Copies the whole journal as it stands now to target (empty when there is none). */
    void snapshot(File target) throws IOException {
        synchronized (lock) {
            if (file.isFile()) Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else new FileOutputStream(target).close();
        }
    }

    /** The last bytes of the file, up to limit, starting on a whole UTF-8 character. */
    private byte[] last(long limit) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long from = Math.max(0, in.length() - limit);
            byte[] bytes = new byte[(int) (in.length() - from)];
            in.seek(from);
            in.readFully(bytes);
            int skip = 0;
            while (from > 0 && skip < bytes.length && (bytes[skip] & 0xC0) == 0x80) skip++;
            return skip == 0 ? bytes : Arrays.copyOfRange(bytes, skip, bytes.length);
        }
    }
}
