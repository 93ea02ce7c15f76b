/*
 * Lays extra views over a layout to swallow touches and, optionally, to show progress, then takes
 * them off again. The constructors only record each parent together with a layout id. createViews
 * inflates each layout and adds it to its parent, and removeViews detaches both views through
 * ViewUtil. The one-argument form uses the common touch-consumer layout on the given root and has
 * no progress view.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brabezo.nscreen.android.R;
import com.brabezo.nscreen.android.util.ViewUtil;

public class InteractionBlocker {
    Context context;

    int touchConsumerViewResId;
    ViewGroup touchConsumerViewParent;
    int progressViewResId;
    ViewGroup progressViewParent;


    View touchConsumerView;
    View progressView;

    public InteractionBlocker(ViewGroup blockContentRoot) {
        this(blockContentRoot.getContext(), blockContentRoot, R.layout.common_touch_consumer, null, 0);
    }

    public InteractionBlocker(Context context, ViewGroup touchConsumerViewParent, int touchConsumerViewResId) {
        this(context, touchConsumerViewParent, touchConsumerViewResId, null, 0);
    }

    public InteractionBlocker(Context context, ViewGroup touchConsumerViewParent, int touchConsumerViewResId, ViewGroup progressViewParent, int progressViewResId) {
        this.context = context;
        this.touchConsumerViewParent = touchConsumerViewParent;
        this.touchConsumerViewResId = touchConsumerViewResId;
        this.progressViewParent = progressViewParent;
        this.progressViewResId = progressViewResId;
    }

    /**
     * Each call inflates and adds new copies. Calling it twice leaves two overlays in place, and
     * the fields then refer only to the newest pair.
     */
    public void createViews(){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A view is created only when both its parent and its layout id are set. Otherwise its
        // field keeps its earlier value, which is null if it was never created.
        if(touchConsumerViewParent != null && touchConsumerViewResId != 0) {
            // Inflating with attachToRoot false applies the parent's layout params without adding
            // the view. addView then appends it as the last child, which draws above the earlier
            // children by default.
            touchConsumerView = inflater.inflate(touchConsumerViewResId, touchConsumerViewParent, false);
            touchConsumerViewParent.addView(touchConsumerView);
        }

        if(progressViewParent != null && progressViewResId != 0) {
            progressView = inflater.inflate(progressViewResId, progressViewParent, false);
            progressViewParent.addView(progressView);
        }
    }

    public void removeViews(){
        // The fields keep their references after removal, and a later createViews replaces them.
        ViewUtil.INSTANCE.removeFromParentView(touchConsumerView);
        ViewUtil.INSTANCE.removeFromParentView(progressView);
    }

    public Context getContext(){
        return context;
    }

    public View getTouchConsumerViewParent() {
        return touchConsumerViewParent;
    }

    public View getProgressViewParent() {
        return progressViewParent;
    }

    public View getTouchConsumerView() {
        return touchConsumerView;
    }

    public View getProgressView() {
        return progressView;
    }

}
