/*
 * Picks an EGL config for an OpenGL ES 2.0 surface by trying three attribute lists in turn:
 * four-sample multisampling, then NVIDIA coverage sampling with two samples, then plain colour and
 * depth. Each attempt asks EGL for every matching config and prefers one with exactly 5-6-5 colour
 * bits. chooseConfig records whether the coverage attempt won, and isClear reports that flag, so
 * the flag means something only after chooseConfig has run.
 */
package com.obnolin.gl20renderer;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 config with anti-aliasing: 4x multisampling if the device has it, else
 * NVIDIA coverage sampling, else none. isClear() tells GL20Renderer that coverage sampling was
 * chosen, whose buffer must then be cleared too.
 */
public class AntiAliasingConfigChooser implements GLSurfaceView.EGLConfigChooser,
        GLTextureView.EGLConfigChooser, GL20Renderer.ClearChecker {

    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    /**
     * Set again by each chooseConfig call; false before the first call and whenever multisampling
     * or the plain config is chosen.
     */
    private boolean coverage;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Order matters, because the first attempt that yields a config wins. In the last attempt
        // EGL_NONE as key ends the attribute list early, so only colour, depth and ES 2.0
        // rendering are asked for.
        int[][] attempts = {
                attributes(EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4),
                attributes(EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 2),
                attributes(EGL10.EGL_NONE, 0, EGL10.EGL_NONE, 0) };
        for (int i = 0; i < attempts.length; i++) {
            EGLConfig config = find(egl, display, attempts[i]);
            if (config != null) {
                coverage = i == 1;
                return config;
            }
        }
        throw new IllegalArgumentException("No EGL config for OpenGL ES 2.0");
    }

    private static int[] attributes(int key1, int value1, int key2, int value2) {
        return new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                key1, value1, key2, value2, EGL10.EGL_NONE };
    }

    /** The first config with exactly 5-6-5 colour bits, else the first one offered, or null. */
    private static EGLConfig find(EGL10 egl, EGLDisplay display, int[] attributes) {
        int[] count = new int[1];
        // The first call passes no array and only fills count; zero matches counts as not found.
        if (!egl.eglChooseConfig(display, attributes, null, 0, count) || count[0] <= 0)
            return null;
        EGLConfig[] configs = new EGLConfig[count[0]];
        if (!egl.eglChooseConfig(display, attributes, configs, configs.length, count))
            return null;
        int[] value = new int[1];
        for (EGLConfig config : configs) {
            // EGL treats size attributes as minimums, so matches may have deeper colour; a failed
            // attribute read gives 0, which never matches.
            if (config != null && size(egl, display, config, EGL10.EGL_RED_SIZE, value) == 5
                    && size(egl, display, config, EGL10.EGL_GREEN_SIZE, value) == 6
                    && size(egl, display, config, EGL10.EGL_BLUE_SIZE, value) == 5)
                return config;
        }
        return configs[0];
    }

    private static int size(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }

    @Override
    public boolean isClear() {
        return coverage;
    }
}
