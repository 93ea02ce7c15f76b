package com.brabezo.nscreen.android.util;

import android.content.Context;

/**
 * Looks resources up by name at run time, in the R class of the context's package.
 */
public class ResourceHelper {

    public static int getRIdValue(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Returns null when the package has no styleable of that name.
     */
    public static int[] getResourceDeclareStyleableIntArray(Context context, String name) {
        Object value = getStyleableField(context, name);
        return value instanceof int[] ? (int[]) value : null;
    }

    /**
     * The index of an attribute in its styleable, e.g. "AutoSizeBitmapImageView_mesureMode"; 0
     * when there is no such field.
     */
    public static int getResourceDeclareStyleableInt(Context context, String name) {
        Object value = getStyleableField(context, name);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static Object getStyleableField(Context context, String name) {
        try {
            return Class.forName(context.getPackageName() + ".R$styleable").getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
