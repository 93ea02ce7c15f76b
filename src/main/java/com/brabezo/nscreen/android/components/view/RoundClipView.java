/*
 * A FrameLayout container that clips its drawing to a rounded rectangle and can outline that shape
 * with a stroke. On construction it reads the corner radius, stroke color and stroke width from
 * XML attributes, then builds the stroke paint and the path. onSizeChanged rebuilds the path
 * whenever the view's size changes. onDraw clips the canvas to the path, draws the stroke, and
 * then does the default drawing.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brabezo.nscreen.android.R;

public class RoundClipView extends FrameLayout {

    /**
     * Corner radius in pixels, used for both the x and y radii; it is 10 when no attribute
     * supplies one.
     */
    private int rounded;
    /**
     * Rebuilt by setRounded and onSizeChanged; it is always a rectangle from 0,0 to the width and
     * height known at that moment.
     */
    private Path roundedPath;
    private int strokeWidth;
    private int strokeColor;
    Paint strokePaint;

    public RoundClipView(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    public RoundClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public RoundClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Puts the view on a software layer, so clipping and stroking run on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A layout skips onDraw unless told otherwise, and the clip and outline are drawn there.
        setWillNotDraw(false);

        int radius = 10;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundClipView);
            try {
                // styleable indexes: 0 = corner radius, 1 = stroke color, 2 = stroke width
                radius = typedArray.getDimensionPixelSize(0, 10);
                strokeWidth = typedArray.getDimensionPixelSize(2, 0);
                strokeColor = typedArray.getColor(1, 0xFFFFFFFF);
            } finally {
                typedArray.recycle();
            }
        }
        // This runs before layout, when getWidth and getHeight are 0, so the path stays empty
        // until onSizeChanged rebuilds it at the real size.
        setRounded(radius);
        // Must come after the attributes are read. With no attributes, strokeWidth stays 0 and no
        // outline is drawn.
        refreshPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A 200 by 100 layout with radius 10 gives the rectangle 0,0,200,100 with 10 px corners;
        // an unchanged size keeps the current path.
        if (w != oldw || h != oldh) {
            roundedPath = new Path();
            roundedPath.addRoundRect(new RectF(0, 0, w, h), rounded, rounded, Path.Direction.CW);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }


    public int getRounded() {
        return rounded;
    }

    public void setRounded(int rounded) {
        this.rounded = rounded;
        roundedPath = new Path();
        // Uses the current size, so after layout a new radius takes effect at once; before layout
        // the rectangle is empty.
        roundedPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), rounded, rounded, Path.Direction.CW);
        invalidate();
    }

    private void refreshPaint() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.clipPath(roundedPath);
        // The stroke is drawn before the default drawing, so anything drawn afterwards can cover
        // it.
        if(strokeWidth > 0) {
            canvas.drawPath(roundedPath, strokePaint);
        }
        super.onDraw(canvas);
    }
}
