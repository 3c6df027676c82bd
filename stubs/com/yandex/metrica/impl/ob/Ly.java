// Stand-in for the analytics library's thread naming, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

import java.util.concurrent.atomic.AtomicInteger;

public final class Ly {

    private static final AtomicInteger counter = new AtomicInteger();

    private Ly() {
    }

    // a new suffix on every call, so thread names stay distinct
    public static String b() {
        return String.valueOf(counter.incrementAndGet());
    }
}
