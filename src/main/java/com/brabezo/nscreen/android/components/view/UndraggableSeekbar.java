/*
 * A SeekBar whose touch input can be switched off with setDraggable while the bar stays visible.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class UndraggableSeekbar extends SeekBar {
    public UndraggableSeekbar(Context context) {
        super(context);
    }

    public UndraggableSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndraggableSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Defaults to true, so the bar acts as a plain SeekBar until setDraggable(false) is called.
     */
    boolean draggable = true;

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims every event without passing it to SeekBar, so touch cannot move
        // the thumb; progress set from code still changes.
        if (!this.draggable)
            return true;
        return super.onTouchEvent(event);
    }

}
