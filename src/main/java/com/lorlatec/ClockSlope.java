/*
 * Estimates how fast a remote clock runs against the local one from paired nanosecond readings,
 * using a least-squares slope that is updated incrementally.
 */
package com.lorlatec;

import java.util.Locale;

final class ClockSlope {
  private long localBase;
  private long remoteBase;
  private long n;
  private double meanX;
  private double meanY;
  private double cxx;
  private double cxy;
  private double span;

  synchronized void add(long local, long remote) {
    if (n == 0) {
      localBase = local;
      remoteBase = remote;
    }
    // Offsets from the first pair, in seconds, keep the doubles small; reset() zeroes n, so the
    // next add picks fresh bases.
    double x = (local - localBase) / 1e9;
    double y = (remote - remoteBase) / 1e9;
    ++n;
    double dx = x - meanX;
    meanX += dx / n;
    meanY += (y - meanY) / n;
    // Welford-style update: dx uses the old mean and the second factor uses the new one.
    cxx += dx * (x - meanX);
    cxy += dx * (y - meanY);
    span = Math.max(span, Math.abs(x));
  }

  synchronized double ppm() {
    // Needs 3 samples spanning 10 s; a slope of 1.00005 yields 50.0 ppm.
    if (n < 3 || span < 10 || cxx <= 0) return Double.NaN;
    return ((cxy / cxx) - 1.0) * 1_000_000.0;
  }

  synchronized long count() { return n; }
  synchronized double spanSeconds() { return span; }

  synchronized void reset() {
    n = 0;
    meanX = meanY = cxx = cxy = span = 0;
  }

  static String text(double value) {
    return Double.isNaN(value) ? "n/a" : String.format(Locale.ROOT, "%.1f", value);
  }
}
