package com.box.sdk;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * An implementation of BackoffCounter that waits an exponentially growing, jittered delay between retries
 * and adds a "retries" parameter to the MDC.
 */
public class BoxConnectorBackoffCounter extends BackoffCounter {

    private static final Logger logger = LoggerFactory.getLogger(BoxConnectorBackoffCounter.class);

    private static final int BASE_TIMEOUT = 1000;
    private static final double RANDOM_FACTOR = 0.5;

    private final Time time;
    private AtomicInteger retryCounter;
    private int maxAttempts;
    private int attemptsRemaining;

    /**
     * Constructs a BoxConnectorBackoffCounter using the supplied Time object.
     *
     * @param time the Time object used to backoff.
     */
    public BoxConnectorBackoffCounter(final Time time) {
        this.time = time;
        this.retryCounter = new AtomicInteger(0);
    }

    public int getAttemptsRemaining() {
        return this.attemptsRemaining;
    }

    /**
     * Causes the current thread to wait for an amount of time that's based on the current retry count.
     *
     * @throws InterruptedException if the thread is interrupted while waiting.
     */
    public void waitBackoff() throws InterruptedException {
        // The MDC value counts every backoff made by this instance and is never reset, even by
        // reset.
        MDC.put("retries", String.valueOf(this.retryCounter.incrementAndGet()));
        int delay = this.calculateDelay();
        String message = this.attemptsRemaining > 1 ? "Backing off for {} seconds before retrying {} more times." : "Backing off for {} seconds before retrying {} more time.";
        // Integer division drops fractions, so a 1500 ms delay is logged as 1 second.
        logger.info(message, delay / 1000, this.attemptsRemaining);
        this.time.waitDuration(delay);
    }

    /**
     * Decrements the remaining number of backoff attempts.
     *
     * @return true if there are more attempt remaining; false otherwise.
     */
    public boolean decrement() {
        // Can go below zero if called again after returning false.
        --this.attemptsRemaining;
        return this.attemptsRemaining > 0;
    }

    /**
     * Resets the remaining number of backoff attempts back to the max.
     *
     * @param maxAttempts the maximum number of allowed retries.
     */
    public void reset(int maxAttempts) {
        // Both fields must be set together, or calculateDelay gets a wrong exponent.
        this.maxAttempts = maxAttempts;
        this.attemptsRemaining = maxAttempts;
    }

    private int calculateDelay() {
        // Exponent is the number of attempts already used, so the first wait after reset(n) and
        // one decrement is about 2 seconds before jitter.
        int exponent = this.maxAttempts - this.attemptsRemaining;
        double minWindow = 1.0D - RANDOM_FACTOR;
        double maxWindow = 1.0D + RANDOM_FACTOR;
        // Jitter is uniform in [0.5, 1.5), so with exponent 2 the delay falls between 2000 and
        // 6000 ms.
        double jitter = Math.random() * (maxWindow - minWindow) + minWindow;
        // Large exponents can overflow the int cast, so maxAttempts should stay small.
        return (int)(BASE_TIMEOUT * Math.pow(2, exponent) * jitter);
    }
}
