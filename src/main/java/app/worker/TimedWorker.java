/*
 * Calls onTick and then repaints the target canvas on a worker thread whenever more than interval
 * milliseconds pass, and calls onFinished when the loop ends. Activating starts a new thread, and
 * deactivating or replacing worker makes a running loop exit. Throttling freezes the sampled time,
 * so no interval elapses until unthrottling resets the clock.
 */
package app.worker;

import game.gems.GemBoardCanvas;

public abstract class TimedWorker implements Runnable {
    private GemBoardCanvas target = null;
    /**
     * Volatile because the loop thread reads these while other threads change them.
     */
    private volatile boolean active = false;
    private volatile Thread worker = null;
    private long lastTick, now;
    private long interval;
    private volatile boolean ticking = true;

    //-------------------------------------------------------------------------

    public TimedWorker(GemBoardCanvas target, long interval) {
        this.target = target;
        this.interval = interval;
    }

    //-------------------------------------------------------------------------

    public void setActive(boolean active) {
        // Without a target the worker never starts.
        if (target == null)
            return;

        // Only a change acts; turning off just clears active, which the loop sees on its next
        // pass.
        if (this.active != active) {
            this.active = active;
            if (active) {
                worker = new Thread(this);
                markStart();
                worker.start();
            }
        }
    }

    //-------------------------------------------------------------------------

    public boolean isActive() {
        return active;
    }

    //-------------------------------------------------------------------------

    public boolean toggleActive() {
        if (target == null)
            return active;

        if ( (active = !active) == true) {
            worker = new Thread(this);
            markStart();
            worker.start();
        }

        return active;
    }

    //-------------------------------------------------------------------------

    public void setThrottled(boolean throttled) {
        if (active) {
            // A real change sets ticking to !throttled, and unthrottling then resets the clock at
            // top priority; throttling, or a call that changes nothing, drops the thread to
            // minimum priority.
            if (ticking == throttled && (ticking = !throttled) == true)
                markStart();
            else
                worker.setPriority(Thread.MIN_PRIORITY);
        }
    }

    //-------------------------------------------------------------------------

    public boolean toggleThrottled() {
        // Only flips when active, and returns true while throttled.
        if (active && (ticking = !ticking) == true)
            markStart();

        return !ticking;
    }

    //-------------------------------------------------------------------------

    public synchronized void run() {
        // If we're the current thread then allow running.
        if (Thread.currentThread() == worker) {
            // run is synchronized, so a new thread waits until the old one leaves this loop.
            while (active && Thread.currentThread() == worker) {
                if (isIntervalElapsed()) {
                    onTick();
                    target.repaintNow();
                    Thread.yield();
                }
            }
            onFinished();
        }
    }

    //-------------------------------------------------------------------------

    public abstract void onTick();

    //-------------------------------------------------------------------------

    public abstract void onFinished();

    //-------------------------------------------------------------------------

    private void markStart() {
        // Resetting both times makes the first tick come one full interval later; worker must
        // already exist.
        now = lastTick = System.currentTimeMillis();
        worker.setPriority(Thread.MAX_PRIORITY);
    }

    //-------------------------------------------------------------------------

    public boolean isIntervalElapsed() {
        // The test below is strictly greater: with interval 100 and lastTick 1000, the first true
        // comes at 1101, and lastTick jumps to now, so late ticks are not made up.
        if (ticking)
            now = System.currentTimeMillis();

        // Has the interval we need passed yet?
        if ( now - lastTick > interval ) { // Yes
            // Get the current time to use as the last time.
            lastTick = now;
            return true;
        } else // No, we'll just use the old time.
            return false;
    }

    //-------------------------------------------------------------------------
    
}
