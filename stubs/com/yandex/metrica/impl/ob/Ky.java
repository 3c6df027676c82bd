// Stand-in for the analytics library's worker thread, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

public class Ky extends Thread {

    public Ky(String name) {
        super(name);
    }

    // true while the interrupt flag is unset; an interrupt that wait() catches clears the flag
    public boolean isRunning() {
        return !isInterrupted();
    }
}
