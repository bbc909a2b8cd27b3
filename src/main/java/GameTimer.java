/**
 * GameTimer is a polling-based game loop timer.
 * <p>
 * {@link #update()} is meant to be called every iteration of the game loop.
 * It returns {@code true} once an interval has elapsed and then advances its
 * reference point by exactly one interval, so a lagging loop gets one
 * {@code true} per call until it has caught up.
 * <p>
 * One-second crossings set a flag that is read with {@link #consumeTickPending()}.
 */
public class GameTimer {

    // ==================== Time tracking [ms since epoch] ====================
    private long startTime   = System.currentTimeMillis();
    private long lastTick    = startTime;
    private long nowTick     = startTime;
    /**
     * Interval in ms. A zero interval makes getElapsedIntervals divide by zero.
     */
    private long interval    = 33;          // ~30 fps default
    private boolean running  = true;

    // ==================== Deferred 1-second tick flag ====================
    private boolean tickPending = false;

    /** Absolute second boundary for one-second crossing detection. */
    private long nextSecondMark = nowTick;

    // ==================== Constructors ====================

    /** Create a ticker that fires every {@code interval} ms. */
    public GameTimer(long interval) {
        setInterval(interval);
    }

    /** Create a running ticker with a 33 ms interval. */
    public GameTimer() {
    }

    // ==================== Deferred 1-second tick ====================

    /**
     * Returns {@code true} once after {@link #update()} has detected a
     * one-second crossing, then clears the flag.
     *
     * @return true once per second crossing, then resets.
     */
    public boolean consumeTickPending() {
        if (tickPending) {
            tickPending = false;
            return true;
        }
        return false;
    }

    // ==================== Interval API ====================

    /**
     * Change the target tick interval.
     * Does not reset the clock.
     *
     * @param intervalMs Interval in milliseconds.
     */
    public void setInterval(long intervalMs) {
        this.interval = intervalMs;
    }

    /** @return The current target interval in milliseconds. */
    public long getInterval() {
        return interval;
    }

    // ==================== Run / pause API ====================

    /**
     * Start or stop the timer.
     * When starting from a stopped state, resets the clock.
     */
    public void setRunning(boolean on) {
        // Starting resets the clock, so time spent stopped does not produce a burst of catch-up
        // ticks.
        if (running != on) {
            running = on;
            if (on) {
                reset();
            }
        }
    }

    /** @return {@code true} if the clock is currently advancing. */
    public boolean isRunning() {
        return running;
    }

    /**
     * Toggle between running and paused.
     *
     * @return the new running state after toggling.
     */
    public boolean toggle() {
        // Same reset as setRunning when switching back on.
        running = !running;
        if (running) {
            reset();
        }
        return running;
    }

    // ==================== Clock management ====================

    /**
     * Reset the clock to the current wall-clock time.
     */
    public void reset() {
       startTime = System.currentTimeMillis();
        nowTick    = startTime;
        lastTick  = startTime;
        nextSecondMark = startTime;
    }

    // ==================== Ticking ====================

    /**
     * Returns the number of intervals that have elapsed since the tick reference
     * point. While running, the internal clock is first updated to the current
     * wall-clock time.
     *
     * @return the number of elapsed intervals.
     */
    public long getElapsedIntervals() {
        if (running) {
            nowTick = System.currentTimeMillis();
        }
        // Counts from the tick reference point, which update moves forward. With a 33 ms interval,
        // 100 ms ahead gives 3.
        return (nowTick - startTime) / (interval);
    }

    
    /**
     * Returns {@code true} if more than one interval has elapsed since the
     * tick reference point, without moving the reference point.
     *
     * @return true if an interval has elapsed.
     */
    public boolean isIntervalElapsed() {
        if (running) {
            nowTick = System.currentTimeMillis();
        }
        // Strictly greater, so exactly one interval elapsed is not yet enough.
        return nowTick - startTime > interval;    
    }

    /**
     * Advance the internal clock and return whether a tick should be processed.
     * <p>
     * Also sets the flag read by {@link #consumeTickPending()} when a
     * one-second boundary has been crossed.
     *
     * @return {@code true} if the interval boundary has been reached and the
     *         caller should process one tick.
     */
    public boolean update() {
        if (running) {
            nowTick = System.currentTimeMillis();
        }
        // One-second crossing; does not move the interval reference point.
        if (nowTick - nextSecondMark > 1000) {
            tickPending = true;
            // Moves by one second only, so after a long stall the flag is set again on each
            // following call until the mark catches up.
            nextSecondMark += 1000;
        }
        // Advance by one interval only.
        if (nowTick - startTime > interval) {
            // Moves the reference by one interval, not to now. A loop 100 ms behind at 33 ms gets
            // true on three successive calls.
            startTime += interval;
            return true;
        } else{
            return false;
        }
    }

}
