/*
 * Runs a TimerRunnable with the seconds that have passed since the wrapper's creation time. It
 * then reschedules the timer through the ManagedHandler, unless the timer was cancelled during
 * that run.
 */
package com.brabezo.nscreen.android.components.handler;

import java.util.Date;
import java.util.List;

public class TimerRunnableWrapper extends RunnableWrapper {
    ManagedHandler managedHandler;

    public TimerRunnableWrapper(ManagedHandler managedHandler, List<RunnableWrapper> list, Runnable runnable) {
        super(list, runnable);
        this.managedHandler = managedHandler;
    }

    @Override
    public void run() {
        // Leaving the list first lets the hasRunnable check in postTimerRunnable pass, so the
        // repost below is not skipped.
        list.remove(this);
        TimerRunnable timerRunnable = (TimerRunnable) runnable;
        // Converts milliseconds to seconds; for example, a wrapper created 1500 ms ago gives 1.5.
        float deltaTime = (float) (((double) (new Date()).getTime() - this.getCreatedTime()) / 1000);
        timerRunnable.run(deltaTime);

        if (!timerRunnable.isCancelled()) {
            managedHandler.postTimerRunnable(false, timerRunnable);
        }
    }
}
