/*
 * A TextView whose typeface comes from a font named by a string resource, given in the view's
 * styled attributes or set in code. The string's value is handed to the shared SharedFonts cache,
 * and the Typeface it returns is applied to the view. A minimum text size is also read from the
 * attributes and kept for its accessors; nothing in this class applies it.
 */
package com.brabezo.nscreen.android.components.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brabezo.nscreen.android.R;
import com.brabezo.nscreen.android.util.SharedFonts;

public class CustomFontTextView extends TextView {
    private static final String LOG_TAG = "CustomFontTextView";

    /**
     * Id of a string resource that names the font. Zero means no custom font.
     */
    int fontFromAssets;
    /**
     * In pixels, defaulting to 1 when the attribute is absent.
     */
    int minTextSize;

    public CustomFontTextView(Context context) {
        super(context);
        initFromAttributes(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        fontFromAssets = 0;
        minTextSize = 1;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
            try {
                // Indices 0 and 1 are positions within the CustomFontTextView styleable array, so
                // they depend on the order in which its attributes are declared.
                fontFromAssets = a.getResourceId(0,  fontFromAssets);
                minTextSize = a.getDimensionPixelSize(1, minTextSize);
            } finally {
                a.recycle();
            }
        }
        // In the layout editor on API level 19 or lower, font loading is skipped, but the
        // attribute values are still stored.
        if (isInEditMode() && Build.VERSION.SDK_INT <= 19 ) return;

        setFontFromAssets(fontFromAssets);
    }

    public void setFontFromAssets(int fontFromAssets) {
        this.fontFromAssets = fontFromAssets;

        // A zero id stores the value and leaves the current typeface untouched.
        if(this.fontFromAssets == 0) return;

        String postScriptName = getResources().getString(fontFromAssets);
        // An empty font name also leaves the current typeface in place.
        if(postScriptName != null && postScriptName.length() > 0) {
            Typeface tf = SharedFonts.getInstance().getFontFromAssets(getContext(), getResources().getString(fontFromAssets));
            setTypeface(tf);
        }
    }

    public int getFontFromAssets(){
        return this.fontFromAssets;
    }

    public int getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }
}
