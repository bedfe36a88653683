/*
 * Lets one thread signal another through a flag guarded by a private monitor. set opens the flag
 * and wakes one waiter. A waitOne that finds the flag open closes it again before returning true,
 * so each set releases at most one waiter. A timeout equal to getTimeoutInfinite, which is -1,
 * waits without limit; other timeouts are in milliseconds.
 */
package com.dormevio.android.rtp;

public class AutoResetEvent {
    private final Object monitor;
    private volatile boolean open;

    public AutoResetEvent(boolean initialState) {
        this.monitor = new Object();
        this.open = initialState;
    }

    public void set() {
        synchronized (monitor) {
            this.open = true;
            this.monitor.notify();
        }
    }

    public boolean waitOne(int msTimeout) {
        if (msTimeout == AutoResetEvent.getTimeoutInfinite()) {
            return this.waitOne();
        } else {
            synchronized (this.monitor) {
                while (!this.open) {
                    // A timeout of 0 only polls: Object.wait would treat 0 as no timeout.
                    if (msTimeout == 0) {
                        return false;
                    }
                    try {
                        // Waits once. If still closed on waking, whether by timeout or a spurious
                        // wakeup, it returns false rather than waiting again.
                        this.monitor.wait(msTimeout);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait with false and leaves the flag as it was.
                        return false;
                    }

                    if (!this.open) {
                        return false;
                    }
                }

                // Consuming the signal here is what makes the reset automatic.
                this.open = false;
            }

            return true;
        }
    }

    public boolean waitOne() {
        synchronized (this.monitor) {
            while (!this.open) {
                try {
                    this.monitor.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }

            this.open = false;
        }

        return true;
    }

    public static int getTimeoutInfinite() {
        return -1;
    }
}
