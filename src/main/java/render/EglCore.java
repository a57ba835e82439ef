/*
 * Creates an EGL display and an ES 2 context, optionally shared with another, for the render
 * package's surfaces. The constructor returns early at the first failing step, so callers must
 * check initFailed before use; context then stays EGL_NO_CONTEXT. The package-private helpers
 * create, bind, swap, timestamp and destroy window surfaces on this display and context, and
 * release ends both.
 */
package render;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * An EGL display and an OpenGL ES 2 context shared with another one. Flag 1 asks for a config
 * that can feed a video encoder (EGL_RECORDABLE_ANDROID). Failure is reported through initFailed
 * and errorMessage instead of being thrown.
 */
public class EglCore {
    /**
     * A bit in the flags mask, tested with a bitwise AND, so other bits are ignored.
     */
    public static final int FLAG_RECORDABLE = 1;

    EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    EGLContext context = EGL14.EGL_NO_CONTEXT;
    EGLConfig config;
    public boolean initFailed;
    public String errorMessage;

    public EglCore(EGLContext sharedContext, int flags) {
        // EGL_NO_CONTEXT means the new context shares no objects.
        if (sharedContext == null) sharedContext = EGL14.EGL_NO_CONTEXT;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) { fail("unable to get EGL14 display"); return; }
        // eglInitialize writes the major version at index 0 and the minor at index 1 of the same
        // array.
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) { fail("unable to initialize EGL14"); return; }
        // Without the flag, the slot holds EGL_NONE, which ends the list there, so the following 1
        // is never read; with it, EGL_RECORDABLE_ANDROID set to 1 is requested.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE};
        // Only one config is asked for, and the first match is used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.length, numConfigs, 0)) { fail("unable to find a suitable EGLConfig"); return; }
        config = configs[0];
        // Client version 2 matches the ES2 renderable bit required above.
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            fail("unable to create an EGL context");
        }
    }

    /**
     * The constructor returns right after each call, so later steps never run.
     */
    private void fail(String message) {
        initFailed = true;
        errorMessage = message;
    }

    EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        return EGL14.eglCreateWindowSurface(display, config, surface, surfaceAttribs, 0);
    }

    void makeCurrent(EGLSurface surface) {
        // The same surface serves for both drawing and reading.
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    boolean swapBuffers(EGLSurface surface) {
        return EGL14.eglSwapBuffers(display, surface);
    }

    void setPresentationTime(EGLSurface surface, long nsecs) {
        // Sets the timestamp attached to the frame sent by the next swapBuffers on this surface.
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /**
     * Releases the context and the display; the object is unusable afterwards.
     */
    public void release() {
        // The guard skips EGL calls when no display was obtained or release already ran.
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before it is destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
