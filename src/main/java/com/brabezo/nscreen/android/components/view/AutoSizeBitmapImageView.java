/*
 * An image view that sizes itself from its drawable's shape rather than taking the size the parent
 * offers. A mode chooses one of three rules. In fixed height, it keeps the offered height and
 * derives the width. In fixed width, it keeps the offered width and derives the height. In fit
 * aspect, it scales the image to fit inside the offered area minus padding. The mode comes from
 * the view's styled attributes or from the setter. With no drawable, or with a mode value outside
 * the three constants, the view measures as its base class does.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.brabezo.nscreen.android.util.ResourceHelper;

public class AutoSizeBitmapImageView extends BitmapImageView {
    private static final String LOGTAG = "AutoSizeBitmapImageView";

    /**
     * Holds one of the MesureMode constants and defaults to fixed height. Any other int makes
     * onMeasure fall back to the base measuring.
     */
    int mesureMode;
    boolean resized;

    public static final int MesureModeFixedHeight = 0;
    public static final int MesureModeFixedWidth = 1;
    public static final int MesureModeFitAspect = 2;

    public AutoSizeBitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    public AutoSizeBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public AutoSizeBitmapImageView(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    private void initFromAttributes(Context context, AttributeSet attrs){
        resized = false;
        mesureMode = MesureModeFixedHeight;

        // A view built in code has no attributes, so it keeps the fixed-height default.
        if (attrs == null) return;

        if (attrs != null) {
            // The styleable array and its index are looked up by name at run time. If the array is
            // not found, the attribute is never read and the default stays.
            int [] arrFloat = ResourceHelper.getResourceDeclareStyleableIntArray(context, "AutoSizeBitmapImageView");
            if(arrFloat != null){
                TypedArray a = context.obtainStyledAttributes(attrs, arrFloat);
                try {
                    mesureMode = a.getInt(ResourceHelper.getResourceDeclareStyleableInt(context, "AutoSizeBitmapImageView_mesureMode"), MesureModeFixedHeight);
                } finally {
                    // Recycling happens in finally, so the TypedArray is released even if reading
                    // the attribute throws.
                    a.recycle();
                }
            }
        }
    }

    public int getMesureMode() {
        return mesureMode;
    }

    public void setMesureMode(int mesureMode) {
        this.mesureMode = mesureMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // An UNSPECIFIED side is treated as unbounded with Integer.MAX_VALUE. These bounds are
        // used only by the fit-aspect branch.
        float maxWidth = (widthSpecMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        float maxHeight = (heightSpecMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off so that fit-aspect mode scales the image into the content area
        // alone.
        maxWidth -= getPaddingLeft();
        maxWidth -= getPaddingRight();
        maxHeight -= getPaddingTop();
        maxHeight -= getPaddingBottom();

        Drawable d = getDrawable();
        if(d != null){
            float drawableWidth = d.getIntrinsicWidth();
            float drawableHeight = d.getIntrinsicHeight();

            if (this.mesureMode == MesureModeFixedHeight) {
                // Only the spec's size is used, whatever its mode, and padding is not added.
                // Example: height 200 with a 300x150 image gives aspect 2, so the width is 400.
                int finalHeight = MeasureSpec.getSize(heightMeasureSpec);
                float aspect = drawableWidth / drawableHeight;
                float finalWidth = aspect * finalHeight;
                setMeasuredDimension((int)Math.ceil(finalWidth), finalHeight);
            } else if(this.mesureMode == MesureModeFixedWidth){
                // Example: width 300 with a 200x99 image gives aspect 0.495 and a height of 148.5,
                // which the ceil rounds up to 149.
                int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
                float aspect = drawableHeight / drawableWidth;
                float finalHeight = aspect * finalWidth;
                setMeasuredDimension(finalWidth, (int)Math.ceil(finalHeight));
            } else if(this.mesureMode == MesureModeFitAspect){
                float scale = 1.0f;
                // The image is scaled by the tighter side. Example: bounds 300x100 (aspect 3) and
                // a 200x200 image (aspect 1) give scale 100/200 = 0.5, so 100x100, plus the
                // padding. The int cast truncates rather than rounds up.
                float aspectHW = maxHeight / drawableHeight;
                float aspectWH = maxWidth / drawableWidth;
                float aspectWindow = maxWidth / maxHeight;
                float aspectImage = drawableWidth / drawableHeight;

                // The content area is wider than the image, relative to height, so height is the
                // limiting side and its ratio is used. On a tie the width ratio is used, which
                // gives the same scale.
                if(aspectWindow > aspectImage){
                    scale = aspectHW;
                } else {
                    scale = aspectWH;
                }

                float finalWidth = drawableWidth * scale;
                float finalHeight = drawableHeight * scale;
                setMeasuredDimension((int)finalWidth + getPaddingLeft() + getPaddingRight(),
                        (int)finalHeight + getPaddingTop() + getPaddingBottom());
            } else {
                // Reached only for a mode value that is none of the three constants.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
