/*
 * Base class for named worker threads: subclasses supply init, and shutdown sets the volatile flag
 * and then interrupts the thread so a blocked loop wakes up to see it.
 */
package com.galtetix.ea.accessserver.monitoragent;

abstract class CommThread extends Thread {
    volatile boolean shutdown = false;

    public CommThread(String name) {
        super(name);
    }

    /**
     * An interrupt while waiting ends the wait silently, so the thread may still be running when
     * this returns.
     */
    public synchronized void doJoin() {
        try {
            super.join();
        } catch (InterruptedException ex) {
            /* Do nothing */
        }
    }

    protected abstract boolean init();

    public boolean release() {

        return true;
    }

    /**
     * isForce does not change the outcome: both paths interrupt the thread and return true.
     */
    public synchronized boolean shutdown(boolean isForce) {
        shutdown = true;

        if (isForce) {
            this.interrupt();
        } else {
            this.interrupt();
        }

        return true;

    }

    @Override
    public synchronized void start() {
        try {
            super.start();
        } catch (IllegalThreadStateException ex) {
            /* nothing to do */
        }
    }

}
