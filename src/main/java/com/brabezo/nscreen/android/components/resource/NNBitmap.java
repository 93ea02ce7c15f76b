/*
 * Loads a Bitmap for an NNResource from its path resolver, using either an Android resource id or
 * the file path of a Uri, and recycles the bitmap on clear. Load and clear each dispatch a start
 * event and an end event around their work.
 */
package com.brabezo.nscreen.android.components.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class NNBitmap extends NNResource {
    private static final String LOG_TAG = NNBitmap.class.getSimpleName();

    Bitmap _bitmap;

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public NNBitmap(Context context) {
        super(context);
    }

    @Override
    public void load() {
        dispatchOnLoadStart();
        NNPathResolver pathResolver = getPathResolver();
        // A FullPath resolver decodes nothing, and BitmapFactory returns null when a decode fails.
        // onLoad is dispatched in both cases, so isLoaded() is how callers tell whether the load
        // succeeded.
        if (pathResolver.getType() == NNPathResolver.Type.Resource) {
            Integer id = getPathResolver().getPathByResourceId();
            _bitmap = BitmapFactory.decodeResource(getContext().getResources(), id);
        } else if (pathResolver.getType() == NNPathResolver.Type.Uri) {
            _bitmap = BitmapFactory.decodeFile(pathResolver.getPathByUri().getPath());
        }
        dispatchOnLoad();
    }

    @Override
    public boolean isLoaded() {
        return _bitmap != null;
    }

    @Override
    public void clear() {
        dispatchOnClearStart();
        // With no bitmap there is nothing to recycle, but onClear still fires.
        if (_bitmap == null) {
            dispatchOnClear();
            return;
        }
        if (!_bitmap.isRecycled()) {
            _bitmap.recycle();
        }
        // Setting the field to null makes isLoaded() false from here on.
        _bitmap = null;
        dispatchOnClear();
    }
}
