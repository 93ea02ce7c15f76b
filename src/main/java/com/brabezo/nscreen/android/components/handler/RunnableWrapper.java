package com.brabezo.nscreen.android.components.handler;

import java.util.Date;
import java.util.List;

/**
 * A runnable posted through ManagedHandler: it remembers when it was made and its delay, and
 * leaves the handler's list when it runs.
 */
public class RunnableWrapper implements Runnable {
    List<RunnableWrapper> list;
    Runnable runnable;
    private int delayTime = 0;
    private long createdTime = new Date().getTime();

    public RunnableWrapper(List<RunnableWrapper> list, Runnable runnable) {
        this.list = list;
        this.runnable = runnable;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public void run() {
        list.remove(this);
        runnable.run();
    }
}
