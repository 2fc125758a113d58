package com.LanvoRix.music;

/**
 * Null-safe equality (java.util.Objects needs API 19).
 */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        // Two nulls count as equal.
        return a == null ? b == null : a.equals(b);
    }
}
