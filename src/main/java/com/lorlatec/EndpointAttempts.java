/*
 * Limits control attempts to at most 4 distinct endpoints and 5 attempts each, and entries are
 * never removed, so both caps last for the object's lifetime.
 */
package com.lorlatec;

import java.util.HashMap;
import java.util.Map;

/** Bounded per-endpoint state; endpoint rotation cannot imply unlimited control attempts. */
public final class EndpointAttempts {
  private static final class State {
    int attempts;
    long readyAt;
    boolean active;
    boolean done;
  }

  private final Map<String, State> states = new HashMap<>();

  /**
   * Returns the 1-based attempt number, or 0 when the table is full or the endpoint is
   * mid-attempt, finished, out of attempts or still waiting out its backoff.
   */
  public synchronized int begin(String endpoint, long nowMs) {
    State state = states.get(endpoint);
    if (state == null) {
      if (states.size() >= 4) return 0;
      state = new State();
      states.put(endpoint, state);
    }
    if (state.active || state.done || state.attempts >= 5 || nowMs < state.readyAt) {
      return 0;
    }
    state.active = true;
    return ++state.attempts;
  }

  /** Returns success backoff, or -1 when another attempt is not authorized. */
  public synchronized long finish(String endpoint, boolean success, long nowMs) {
    State state = states.get(endpoint);
    if (state == null || !state.active) return -1;
    state.active = false;
    // A failure or the fifth attempt ends the endpoint for good.
    if (!success || state.attempts >= 5) {
      state.done = true;
      return -1;
    }
    // After attempt 1 the endpoint waits 2 s, after attempt 2 it waits 4 s, and after attempts 3
    // and 4 it waits 8 s before begin() accepts it again.
    long delay = state.attempts == 1 ? 2_000L : state.attempts == 2 ? 4_000L : 8_000L;
    state.readyAt = nowMs + delay;
    return delay;
  }

  public synchronized int endpoints() {
    return states.size();
  }

  public synchronized int attempts() {
    int total = 0;
    for (State state : states.values()) total += state.attempts;
    return total;
  }
}
