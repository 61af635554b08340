package com.cynezo.host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Stand-in for the system compositor's side of a SurfaceView, which Robolectric lacks: its
 * holder keeps the fixed size asked of it and, on show, hands the view's callbacks a valid
 * Surface (created, then changed). Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static final class Holder extends FakeSurfaceHolder {
        private Surface surface;
        private String fixedSize = "none";

        @Override
        public void setFixedSize(int width, int height) {
            fixedSize = width + "x" + height;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        /** The buffer size the app fixed, or "none". */
        public String fixedSize() {
            return fixedSize;
        }

        /** The surface appears on screen at this size. */
        public void show(int width, int height) {
            surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceCreated(this);
            }
            for (SurfaceHolder.Callback callback : new ArrayList<>(getCallbacks())) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }
    }
}
