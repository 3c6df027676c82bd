// Stand-in for the analytics library's worker thread, which cannot be used here: the served library has its own ll and other shapes.
package com.yandex.metrica.impl.ob;

public class Ky extends Thread {

    private volatile boolean running = true;

    public Ky(String name) {
        super(name);
    }

    public boolean isRunning() {
        return running;
    }

    // ends the run loop: isRunning() turns false and a waiting thread wakes up
    public void stopRunning() {
        running = false;
        interrupt();
    }
}
