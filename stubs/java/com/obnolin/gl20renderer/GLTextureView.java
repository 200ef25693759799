package com.obnolin.gl20renderer;

import android.content.Context;
import android.view.TextureView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for GLTextureView, a TextureView that hosts an EGL surface and a GL render thread in
 * the way GLSurfaceView does. GL does not run here: this view holds the renderer and drives its
 * callbacks on the UI thread with a GL11 object whose calls do nothing (they return 0, false or
 * null). onSurfaceCreated and onSurfaceChanged run when the view gets its size, onDrawFrame for
 * each requestRender (and for every frame in continuous mode) while the view is resumed.
 */
public class GLTextureView extends TextureView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);
    }

    public interface EGLConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private static final GL11 NO_GL = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
            new Class<?>[] { GL11.class }, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == float.class) return 0f;
                    return null;
                }
            });

    private Renderer renderer;
    private int renderMode = RENDERMODE_CONTINUOUSLY;
    private boolean surfaceCreated, paused, framePending;

    private final Runnable drawFrame = new Runnable() {
        @Override
        public void run() {
            framePending = false;
            if (renderer == null || !surfaceCreated || paused) return;
            renderer.onDrawFrame(NO_GL);
            if (renderMode == RENDERMODE_CONTINUOUSLY) requestRender();
        }
    };

    public GLTextureView(Context context) {
        super(context);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public void setEGLConfigChooser(EGLConfigChooser chooser) {
        // No EGL display here to choose a config from.
    }

    public void setEGLContextClientVersion(int version) {
    }

    public void requestRender() {
        if (!framePending) {
            framePending = true;
            post(drawFrame);
        }
    }

    public void onResume() {
        paused = false;
        createSurface(getWidth(), getHeight());
    }

    public void onPause() {
        // The GL context is lost on pause, so the renderer gets a new surface on resume.
        paused = true;
        surfaceCreated = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createSurface(w, h);
    }

    private void createSurface(int w, int h) {
        if (renderer == null || paused || w <= 0 || h <= 0) return;
        if (!surfaceCreated) {
            renderer.onSurfaceCreated(NO_GL, null);
            surfaceCreated = true;
        }
        renderer.onSurfaceChanged(NO_GL, w, h);
        requestRender();
    }
}
