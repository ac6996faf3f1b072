/*
 * Checks BoxConnectorBackoffCounter's retry bookkeeping without real sleeps: RecordedTime
 * overrides Time.waitDuration to record the requested milliseconds, and the test compares them
 * with the expected jittered windows and reads the retry count the counter puts into the SLF4J
 * MDC. The test sits in com.box.sdk because waitDuration has package access and can only be
 * overridden from there.
 */
package com.box.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class BoxConnectorBackoffCounterTest {

  /** Records the waits instead of sleeping. */
  static class RecordedTime extends Time {
    final List<Integer> waits = new ArrayList<>();

    @Override
    void waitDuration(int milliseconds) {
      waits.add(milliseconds);
    }
  }

  /**
   * Half-open range check that matches a jitter drawn from [0.5, 1.5): a 2000 ms base may give
   * 1000 but never 3000.
   */
  private static void assertWithin(int low, int high, int value) {
    assertTrue(value >= low && value < high, value + " not in [" + low + ", " + high + ")");
  }

  @Test
  void countsAttemptsDownAndWaitsInAGrowingJitteredWindow() throws Exception {
    RecordedTime time = new RecordedTime();
    BoxConnectorBackoffCounter counter = new BoxConnectorBackoffCounter(time);
    counter.reset(3);
    assertEquals(3, counter.getAttemptsRemaining());

    assertTrue(counter.decrement());
    counter.waitBackoff();
    assertTrue(counter.decrement());
    counter.waitBackoff();
    assertFalse(counter.decrement());
    assertEquals(0, counter.getAttemptsRemaining());

    // one attempt used: 2 s, two used: 4 s, each times a jitter in [0.5, 1.5)
    assertWithin(1000, 3000, time.waits.get(0));
    assertWithin(2000, 6000, time.waits.get(1));
    assertEquals("2", MDC.get("retries"));

    // After reset(5) no attempt has been used, so the wait falls back to the 1 s base window [500,
    // 1500), while the MDC retries count does not restart and moves on from 2 to 3.
    counter.reset(5);
    counter.waitBackoff();
    assertWithin(500, 1500, time.waits.get(2));
    assertEquals("3", MDC.get("retries"));
  }
}
