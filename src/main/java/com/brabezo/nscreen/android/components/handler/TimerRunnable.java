package com.brabezo.nscreen.android.components.handler;

/**
 * Work that ManagedHandler repeats every interval milliseconds until it is cancelled.
 * run(deltaSeconds) gets the seconds since the tick was scheduled; a plain run() counts as 0.
 */
public abstract class TimerRunnable implements Runnable {
    private final int interval;
    private boolean cancelled = false;

    public TimerRunnable(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public abstract void run(float deltaSeconds);

    @Override
    public void run() {
        run(0f);
    }
}
