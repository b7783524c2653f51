/*
 * Turns a limitedUI report into a driving status of 0 or 31 and emits it only after subscribe(),
 * and only when it differs from the last value sent; -1 means there is nothing to send.
 */
package com.lorlatec;

import java.util.Map;

/**
 * Mirrors BMW's limitedUI value as a driving status; BMW owns the
 * driving-condition policy.
 */
final class DrivingStatus {
  static final int SENSOR = 13;
  static final int UNRESTRICTED = 0;
  static final int FULLY_RESTRICTED = 31;

  private int reported = -1;
  private Boolean limited;
  private boolean subscribed;

  /**
   * Accepts either a map holding "limitedUI" or the bare value; a Boolean passes through, the
   * numbers 0 and 1 become false and true, and anything else, including a missing key, yields
   * null.
   */
  static Boolean limitedUi(Object status) {
    Object value = status instanceof Map ? ((Map<?, ?>) status).get("limitedUI") : status;
    if (value instanceof Boolean) return (Boolean) value;
    if (value instanceof Number) {
      long bit = ((Number) value).longValue();
      if (bit == 0 || bit == 1) return bit == 1;
    }
    return null;
  }

  static int status(Boolean limited) {
    return Boolean.TRUE.equals(limited) ? FULLY_RESTRICTED : UNRESTRICTED;
  }

  static byte[] batch(int status) {
    return new AaProto().data(SENSOR, new AaProto().number(1, status).bytes()).bytes();
  }

  static String describe(int status, Boolean limited) {
    return (status == UNRESTRICTED ? "unrestricted" : "restricted") + "(" + status + ")"
        + "; source=BMW limitedUI="
        + (limited == null ? "unknown, assumed parked until BMW reports a change" : limited);
  }

  synchronized int update(Boolean bmwLimitedUi) {
    // A null input is ignored, so an unreadable report keeps the last known state.
    if (bmwLimitedUi == null) return -1;
    limited = bmwLimitedUi;
    return subscribed ? report() : -1;
  }

  synchronized int subscribe() {
    subscribed = true;
    // Clearing reported makes subscribe() return the current status even when it is unchanged;
    // with no report yet, limited is null and the status is UNRESTRICTED.
    reported = -1;
    return report();
  }

  synchronized Boolean limited() {
    return limited;
  }

  private int report() {
    int next = status(limited);
    if (next == reported) return -1;
    reported = next;
    return next;
  }
}
