/*
 * An ImageView that shows the bitmap held by an NNBitmap resource and listens to that resource's
 * events. setBitmapResource swaps resources: it unregisters from the old one, registers on the new
 * one and displays the new one's bitmap. When a resource starts clearing, the view unregisters and
 * blanks its image. With auto-clear turned on, the view itself clears the resource it holds when
 * it is detached from the window, or when it is given a different resource.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brabezo.nscreen.android.components.resource.NNBitmap;
import com.brabezo.nscreen.android.components.resource.NNResource;
import com.brabezo.nscreen.android.components.resource.NNResourceListener;

public class BitmapImageView extends ImageView implements NNResourceListener {
    private static final String LOGTAG = "BitmapImageView";

    NNBitmap bitmapResource;
    /**
     * Off by default, so the view never clears a resource unless this is enabled.
     */
    boolean autoClearBitmapResource = false;

    public BitmapImageView(Context context) {
        this(context, null);
    }

    public BitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes();
    }

    public BitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes();
    }

    /**
     * Reads no attributes. It only registers the detach listener, and each construction path runs
     * it once, since the one-argument constructor goes through the two-argument one.
     */
    void initFromAttributes(){
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The resource is cleared but the field is kept.
                if(autoClearBitmapResource && bitmapResource != null){
                    bitmapResource.clear();
                }
            }
        });
    }

    public boolean isAutoClearBitmapResource() {
        return autoClearBitmapResource;
    }

    public void setAutoClearBitmapResource(boolean autoClearBitmapResource) {
        this.autoClearBitmapResource = autoClearBitmapResource;
    }

    public void setBitmapResource(NNBitmap bitmapResource) {
        // A resource equal to the current one is never cleared. A different one is cleared when
        // auto-clear is on, and the field is nulled, so the listener removal just below is skipped
        // for that resource.
        if(this.bitmapResource != null && !this.bitmapResource.equals(bitmapResource)){
            if(autoClearBitmapResource) {
                this.bitmapResource.clear();
                this.bitmapResource = null;
            }
        }
        // The view listens to its current resource alone, and once.
        if(this.bitmapResource != null) this.bitmapResource.removeResourceListener(this);

        this.bitmapResource = bitmapResource;

        // Passing null stops listening but does not reset the image, so the previous bitmap stays
        // on screen.
        if(this.bitmapResource == null) return;
        this.bitmapResource.addResourceListener(this);

        // Shows the bitmap the resource holds at this moment. onLoad does nothing, so a bitmap
        // that arrives later is not picked up here.
        Bitmap b = this.bitmapResource.getBitmap();
        setImageBitmap(b);
    }

    public NNBitmap getBitmapResource(){
        return bitmapResource;
    }

    @Override
    public void onLoadStart(NNResource res) {

    }

    @Override
    public void onLoad(NNResource res) {

    }

    @Override
    public void onError(NNResource res) {

    }

    @Override
    public void onClearStart(NNResource res) {
        // Unregisters and drops the displayed bitmap as clearing begins, so the view keeps no
        // reference to the bitmap being cleared. The bitmapResource field still points at the
        // resource.
        res.removeResourceListener(this);
        setImageBitmap(null);
    }

    @Override
    public void onClear(NNResource res) {

    }
}
