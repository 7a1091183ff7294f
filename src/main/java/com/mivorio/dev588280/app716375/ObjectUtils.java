package com.mivorio.dev588280.app716375;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Null-safe equals: two nulls are equal. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
