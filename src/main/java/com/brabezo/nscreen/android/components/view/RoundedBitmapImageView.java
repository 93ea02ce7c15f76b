/*
 * An image view built on BitmapImageView that clips its drawing to a rounded rectangle and can
 * outline that rectangle. It reads the same attribute set as RoundClipView, so radius, stroke
 * color and stroke width are declared the same way in XML. The path is built at construction and
 * rebuilt on a size change or a setRounded call. onDraw clips to the path, lets the parent draw
 * the image, then strokes on top.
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

import com.brabezo.nscreen.android.R;

public class RoundedBitmapImageView extends BitmapImageView {

    private int rounded;
    private Path roundedPath;
    private int strokeWidth;
    private int strokeColor;
    Paint strokePaint;

    public RoundedBitmapImageView(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    public RoundedBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public RoundedBitmapImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        int radius = 10;
        if (attrs != null) {
            // Reads the RoundClipView styleable, so the same XML attributes configure both views.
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
        // At construction the size is still 0 by 0, so this path is empty until the first
        // onSizeChanged.
        setRounded(radius);
        // Called after the attributes are read so the paint picks up their color and width;
        // without attributes the width is 0 and no outline is drawn.
        refreshPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a real size change rebuilds the path; a 120 by 120 view with radius 10 gives 10 px
        // corners on 0,0,120,120.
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
        // Built from the current width and height, so calling this after layout reshapes the clip
        // immediately.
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
        // The parent draws inside the clip, so the image's corners are cut before the outline is
        // drawn over them.
        super.onDraw(canvas);
        if(strokeWidth > 0) {
            // The outline follows the rounded clip; only its inner half shows.
            canvas.drawPath(roundedPath, strokePaint);
        }
    }
}
