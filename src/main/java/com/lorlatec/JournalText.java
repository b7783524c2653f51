/*
 * The journal as text: UTF-8 on disk and in exports, and the short preview the journal page shows.
 */
package com.lorlatec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class JournalText {
    private JournalText() {}

    static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The last `lines` lines of log; a trailing newline does not count as an empty line. */
    static String preview(CharSequence log, int lines) {
        int end = log.length();
        int at = end > 0 && log.charAt(end - 1) == '\n' ? end - 1 : end;
        while (at > 0) {
            if (log.charAt(at - 1) == '\n' && --lines == 0) break;
            at--;
        }
        return log.subSequence(at, end).toString();
    }
}
