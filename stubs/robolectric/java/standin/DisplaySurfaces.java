package standin;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the display: a surface comes into being when its view is attached to a window, as
 * on a device, which Robolectric alone never does.
 */
public class DisplaySurfaces {

    /** A SurfaceView's holder reports surfaceCreated after the first layout once it is attached. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;

        @Implementation
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    FakeSurfaceHolder holder = getFakeSurfaceHolder();
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                }
            });
        }
    }

    /** A VideoView plays through its own MediaPlayer onto that surface, as on a device. */
    @Implements(VideoView.class)
    public static class Video extends Surface {
    }

    /** A TextureView gets its SurfaceTexture, and tells its listener, once it is attached. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @RealObject
        private TextureView texture;

        @Implementation
        protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
            reflector(TextureViewReflector.class, texture).setSurfaceTextureListener(listener);
            if (listener == null) return;
            texture.post(() -> {
                if (texture.getSurfaceTexture() == null) {
                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    texture.setSurfaceTexture(surfaceTexture);
                    listener.onSurfaceTextureAvailable(surfaceTexture, texture.getWidth(), texture.getHeight());
                }
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);
    }
}
