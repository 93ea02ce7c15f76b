/*
 * A FrameLayout that reports each touch event reaching its own onTouchEvent to one optional
 * listener, then handles the event as usual. The listener is set with setTouchDetectListener and
 * receives the view itself, not the event.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchEventDetectorView extends FrameLayout {
    public TouchEventDetectorView(Context context) {
        super(context);
    }

    public TouchEventDetectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchEventDetectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface TouchDetectListener {
        public void onTouchDetect(TouchEventDetectorView view);
    }

    /**
     * Holds a single listener; null means touches pass without notice, and setting a new listener
     * replaces the old one.
     */
    TouchDetectListener touchDetectListener;

    public TouchDetectListener getTouchDetectListener() {
        return touchDetectListener;
    }

    public void setTouchDetectListener(TouchDetectListener touchDetectListener) {
        this.touchDetectListener = touchDetectListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fires for every event delivered here, not only the first, and never for events a child
        // consumes. When the view is not clickable, the super call returns false on the down
        // event, so the rest of that gesture is usually not delivered.
        if (touchDetectListener != null) {
            touchDetectListener.onTouchDetect(this);
        }
        return super.onTouchEvent(event);
    }

}
