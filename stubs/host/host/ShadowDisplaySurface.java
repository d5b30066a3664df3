/*
 * Stand-in for the device's display surfaces, which Robolectric does not have (registered with
 * shadows= in robolectric.properties): a SurfaceView gets its surface when it is attached to a
 * window and loses it when detached, as on a device, and lockCanvas gives a canvas over a bitmap of
 * the surface's size. Nothing is composited onto the screen.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Surface surface = new Surface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceDestroyed(surface);
        }
    }

    private class Surface extends FakeSurfaceHolder {
        private int fixedWidth;
        private int fixedHeight;
        private Bitmap buffer;

        @Override
        public void setFixedSize(int width, int height) {
            super.setFixedSize(width, height);
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public synchronized Canvas lockCanvas() {
            int width = Math.max(1, fixedWidth > 0 ? fixedWidth : view.getWidth());
            int height = Math.max(1, fixedHeight > 0 ? fixedHeight : view.getHeight());
            if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public Rect getSurfaceFrame() {
            Canvas canvas = lockCanvas();
            return new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}
