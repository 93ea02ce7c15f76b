/*
 * Wraps an Android Handler so that posted and delayed runnables can be paused and resumed as a
 * group. Each post is wrapped in a RunnableWrapper. The wrapper is kept in wrappers while it is
 * queued on the handler, or in pausedWrappers while the handler is paused. pause() takes every
 * active wrapper off the handler, and resume() posts each one again with whatever delay it has
 * left. Timer runnables repeat because each TimerRunnableWrapper posts a new timer after it runs.
 * Both lists are plain ArrayLists with no locking.
 */
package com.brabezo.nscreen.android.components.handler;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManagedHandler {
    private static final String LOG_TAG = ManagedHandler.class.getSimpleName();
    /**
     * While true, new posts go to pausedWrappers and are not handed to the handler.
     */
    private boolean paused = false;
    Handler handler = new Handler();
    List<RunnableWrapper> wrappers = new ArrayList<>();
    List<RunnableWrapper> pausedWrappers = new ArrayList<>();
    /**
     * Wall-clock time of the last pause(); resume() reads it to measure how long the pause lasted.
     */
    private long pausedTime;

    /**
     * Only active wrappers need removeCallbacks, because paused ones are not on the handler, so
     * emptying their list is enough. The paused flag is left as it is, so later posts still queue
     * while paused.
     */
    public void clear() {
        Log.v(LOG_TAG, "Clear RunnableWrappers");
        for (RunnableWrapper runnableWrapper : wrappers) {
            handler.removeCallbacks(runnableWrapper);
        }
        wrappers.clear();
        pausedWrappers.clear();
    }

    public void pause() {
        if (paused) {
            return;
        }
        paused = true;

        // The stored delay stays whole; resume() posts what is left of it.
        long now = new Date().getTime();

        pausedWrappers.clear();
        // Wrappers move from the active list to the paused list in order, and the delay and
        // creation time on each are left untouched for resume().
        for (RunnableWrapper wrapper : wrappers) {
            // 일시정지 상태 핸들러에는 등록하지 않음
            handler.removeCallbacks(wrapper);

            pausedWrappers.add(wrapper);
        }
        wrappers.clear();

        pausedTime = now;
    }


    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;

        long now = new Date().getTime();

        // Creation times move forward by the length of the pause, or to now for one made while
        // paused, so a timer's reported delta leaves the paused span out.
        long pausedTimeOffset = now - pausedTime;
        for (RunnableWrapper wrapper : pausedWrappers) {
            // A wrapper posted during the pause has a creation time later than pausedTime, so
            // adding the whole pause length overshoots now, and min clamps it back. For example,
            // paused at 1000, posted at 1500 and resumed at 2000 gives min(2500, 2000) = 2000.
            long offset = Math.min(wrapper.getCreatedTime() + pausedTimeOffset, now);
            wrapper.setCreatedTime(offset);

            // Remaining delay is the stored delay minus the time since creation, leaving the pause
            // out. For example, 1000 ms posted 400 ms before the pause leaves 600, and overdue
            // entries run at once.
            // 남아있는 딜레이시간 계산
            int remainDelay = wrapper.getDelayTime() - (int) (now - offset);
            if (remainDelay <= 0) {
                wrappers.add(wrapper);
                handler.post(wrapper);
            } else {
                wrappers.add(wrapper);
                handler.postDelayed(wrapper, remainDelay);
            }
        }
        pausedWrappers.clear();
    }

    public void post(Runnable runnable) {
        RunnableWrapper wrapper = new RunnableWrapper(this.wrappers, runnable);
        if (!paused) {
            wrappers.add(wrapper);
            handler.post(wrapper);
        } else {
            pausedWrappers.add(wrapper);
        }
    }

    public void postTimerRunnable(boolean now, TimerRunnable timerRunnable) {

        // Matching uses equals on the wrapped runnable across both lists, so a timer that is
        // already queued, active or paused, is not scheduled twice. The immediate post() below
        // also counts as a match until it runs.
        if (hasRunnable(timerRunnable)) {
            return;
        }

        // Clearing the flag lets a timer that was cancelled earlier repeat again once it is
        // reposted.
        timerRunnable.setCancelled(false);
        TimerRunnableWrapper wrapper = new TimerRunnableWrapper(this, this.wrappers, timerRunnable);
        wrapper.setDelayTime(timerRunnable.getInterval());

        // With now true, the timer also runs once at once as a plain Runnable through post(), and
        // that run does not reschedule it; the repeating chain starts from the delayed wrapper
        // below.
        if (now) {
            post(timerRunnable);
        }

        if (!paused) {
            wrappers.add(wrapper);
            handler.postDelayed(wrapper, wrapper.getDelayTime());
        } else {
            pausedWrappers.add(wrapper);
        }
    }

    public void postDelayed(Runnable runnable, int milliseconds) {
        RunnableWrapper wrapper = new RunnableWrapper(this.wrappers, runnable);
        wrapper.setDelayTime(milliseconds);
        if (!paused) {
            wrappers.add(wrapper);
            handler.postDelayed(wrapper, wrapper.getDelayTime());
        } else {
            pausedWrappers.add(wrapper);
        }
    }

    public boolean hasRunnable(Runnable runnable) {
        for (RunnableWrapper wrapper : wrappers) {
            if (wrapper.runnable.equals(runnable)) {
                return true;
            }
        }
        for (RunnableWrapper wrapper : pausedWrappers) {
            if (wrapper.runnable.equals(runnable)) {
                return true;
            }
        }
        return false;
    }

    public void removeCallbacks(Runnable runnable) {

        if (runnable == null) {
            return;
        }

        // The index loop steps back with i-- after each removal, so the element that shifts into
        // slot i is checked too. For example, matches at 0 and 1 are both removed.
        for (int i = 0; i < wrappers.size(); i++) {
            RunnableWrapper wrapper = wrappers.get(i);
            if (wrapper.runnable.equals(runnable)) {
                handler.removeCallbacks(wrapper);
                wrappers.remove(i);
                i--;
            }
        }
        // Paused wrappers are not on the handler, so they are only removed from the list.
        for (int i = 0; i < pausedWrappers.size(); i++) {
            RunnableWrapper wrapper = pausedWrappers.get(i);
            if (wrapper.runnable.equals(runnable)) {
                pausedWrappers.remove(i);
                i--;
            }
        }
    }

}
