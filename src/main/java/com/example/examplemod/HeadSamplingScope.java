/*
 * Marks one patch object as being sampled on the current thread for the lifetime of a
 * try-with-resources block, and sampling tests by reference. The field initializer saves the prior
 * patch before the constructor sets the new one, and close restores it, so scopes nest if they are
 * closed in reverse order.
 */
package com.example.examplemod;

public final class HeadSamplingScope implements AutoCloseable {
    private static final ThreadLocal<Object> PATCH = new ThreadLocal<>();
    private final Object previous = PATCH.get();

    private HeadSamplingScope(final Object patch) { PATCH.set(patch); }
    public static HeadSamplingScope open(final Object patch) { return new HeadSamplingScope(patch); }
    public static boolean sampling(final Object patch) { return PATCH.get() == patch; }
    @Override public void close() {
        if (previous == null) PATCH.remove(); else PATCH.set(previous);
    }
}
