/*
 * Provides static helpers: a close that ignores null and failures, and a duration check that turns
 * a long into int milliseconds.
 */
package com.yy.grace;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

public final class Utils {

    private Utils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the duration in milliseconds. Negative values, values above Integer.MAX_VALUE ms and
     * positive values that round to zero ms are rejected.
     */
    public static int checkDuration(String name, long duration, TimeUnit unit) {
        if (duration < 0) {
            throw new IllegalArgumentException(name + " < 0");
        }
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large.");
        }
        // Only units finer than milliseconds reach this: 500 microseconds becomes 0 ms and is
        // refused, while 0 of any unit gives 0.
        if (millis == 0 && duration > 0) {
            throw new IllegalArgumentException(name + " too small.");
        }
        return (int) millis;
    }
}
