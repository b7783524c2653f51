/*
 * Formats transferred and total bytes as decimal megabytes to one decimal place, with Russian
 * locale and unit unless english is set; negative counts show as 0.0.
 */
package com.lorlatec;

import java.util.Locale;

final class DownloadProgress {
  static String size(long transferred, long total, boolean english) {
    Locale locale = english ? Locale.US : new Locale("ru");
    return String.format(locale, "%.1f / %.1f " + (english ? "MB" : "МБ"),
        Math.max(0, transferred) / 1_000_000.0,
        Math.max(0, total) / 1_000_000.0);
  }
}
