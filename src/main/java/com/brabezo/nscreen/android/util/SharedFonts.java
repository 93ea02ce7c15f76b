/*
 * One instance for the whole process holds a map from font name to Typeface. getFontFromAssets
 * fills the map on the first request and returns the same object on later ones.
 */
package com.brabezo.nscreen.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from assets/fonts/&lt;name&gt;.ttf, each loaded once and shared.
 */
public class SharedFonts {
    private static final SharedFonts instance = new SharedFonts();

    private final HashMap<String, Typeface> fonts = new HashMap<>();

    public static SharedFonts getInstance() {
        return instance;
    }

    /**
     * Synchronized, so two threads asking for the same name at once build it only once; the
     * context is used only for that first load.
     */
    public synchronized Typeface getFontFromAssets(Context context, String name) {
        Typeface typeface = fonts.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            fonts.put(name, typeface);
        }
        return typeface;
    }
}
