// Stand-in for the analytics library's number parsing, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

public final class Ux {

    private Ux() {
    }

    public static Float a(String value) {
        try {
            return Float.valueOf(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Integer b(String value) {
        try {
            return Integer.valueOf(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Long c(String value) {
        try {
            return Long.valueOf(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
