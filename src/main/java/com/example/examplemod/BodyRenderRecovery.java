package com.example.examplemod;

/**
 * Spaces out retries of a failing body render for one player object and throttles warnings. ready
 * resets all counters when the player object changes.
 */
public final class BodyRenderRecovery {
    private Object owner;
    private double retryAt;
    private double warnAt = Double.NEGATIVE_INFINITY;
    private int failures;

    public void clear() {
        owner = null;
        failures = 0;
        retryAt = 0;
    }

    public boolean ready(Object player, double now) {
        if (owner != player) {
            clear();
            owner = player;
        }
        return now >= retryAt;
    }

    /**
     * Returns true only when the caller should warn; warnings are throttled to one per 30 seconds.
     */
    public boolean failed(double now) {
        // The delay doubles from 0.1 s: 0.1, 0.2, 0.4, 0.8, 1.6, then 2.0, because 3.2 is capped.
        // Capping the shift at 5 keeps the power of two small.
        retryAt = now + Math.min(2.0, 0.1 * (1 << Math.min(failures++, 5)));
        if (now < warnAt) return false;
        warnAt = now + 30.0;
        return true;
    }

    public void succeeded() {
        failures = 0;
        retryAt = 0;
    }
}
