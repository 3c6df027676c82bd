// Stand-in for the analytics library's worker thread, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

public class Ky extends Thread {

    public Ky(String name) {
        super(name);
    }

    // runs until interrupted
    public boolean isRunning() {
        return !isInterrupted();
    }
}
