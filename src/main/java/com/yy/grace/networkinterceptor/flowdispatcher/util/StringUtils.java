/*
 * Null-tolerant string checks: a null string counts as empty, and case-insensitive equality
 * accepts a null on either side.
 */
package com.yy.grace.networkinterceptor.flowdispatcher.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Two nulls are equal; a null and a string are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
