/*
 * Sets the given media's status to Stopped when run; listeners are notified only if the status
 * actually changes.
 */
package com.brabezo.nscreen.android.components.resource;

class StopRunnable implements Runnable {
    final NNMedia media;

    StopRunnable(NNMedia media) {
        this.media = media;
    }

    @Override
    public void run() {
        media.setStatus(NNMedia.Status.Stopped);
    }
}
