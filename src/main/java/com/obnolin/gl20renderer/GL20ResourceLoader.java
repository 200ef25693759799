/*
 * Runs a Looper thread that owns a second EGL context, which shares objects with the main context,
 * so mesh buffers can be built off the render thread. The create methods and release wrap their
 * work in a RenderRequest; submit posts it to the loader's Handler and blocks, polling every 10
 * ms, until the task clears busy. Results come back through currentRequest.result. Because submit
 * is synchronized, only one request is in flight at a time. The other GraphicsContext methods do
 * nothing or return constant values.
 */
package com.obnolin.gl20renderer;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fim.rendering.Attributes;
import fim.rendering.CacheItem;
import fim.rendering.Font;
import fim.rendering.GraphicsContext;
import fim.rendering.Line;
import fim.rendering.Path2;
import fim.rendering.PointBuffer;
import fim.rendering.Renderer;
import fim.rendering.Triangle;
import fim.rendering.TextItem;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GL20ResourceLoader extends Thread implements GraphicsContext {

	/**
	 * Created on the loader thread in run(); volatile so callers polling in waitForHandler see it.
	 */
	private volatile Handler handler;
	/**
	 * Set by submit and cleared by the task, or by dispatch when the task throws a
	 * RuntimeException. Every task must set it to false as its last step, or the waiting caller
	 * keeps polling.
	 */
	private volatile boolean busy;

	/**
	 * The context and its pbuffer surface exist only on the loader thread; performRelease destroys
	 * both.
	 */
	private EGLContext sharedContext;
	private EGLSurface surface;
	private GL20Renderer glState;
	private final EGLContext mainContext;
	private final EGLConfig config;

	/**
	 * The loader shares the textures and buffers of mainContext, and asks renderer for icons.
	 * start() must be called before the first request.
	 */
	public GL20ResourceLoader(EGLContext mainContext, EGLConfig config, GL20Renderer renderer) {
		super("GL20ResourceLoader");
		this.mainContext = mainContext;
		this.config = config;
		this.glState = renderer;
	}

	/**
	 * Creates the shared context on a 1x1 pbuffer and makes it current on this thread.
	 */
	private void makeSharedContext() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// Passing mainContext as the share context makes buffer names created here valid in the
		// renderer's context too.
		sharedContext = egl.eglCreateContext(display, config, mainContext,
				new int[] { 0x3098 /* EGL_CONTEXT_CLIENT_VERSION */, 2, EGL10.EGL_NONE });
		surface = egl.eglCreatePbufferSurface(display, config,
				new int[] { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE });
		// A failure is only logged.
		if (!egl.eglMakeCurrent(display, surface, surface, sharedContext))
			Log.w("GL20ResourceLoader", "Could not make the shared context current: " + egl.eglGetError());
	}

	/**
	 * One unit of work for the loader thread, plus the slot its task writes a result into. The
	 * description appears in log and exception messages.
	 */
	private class RenderRequest {
		Runnable task;
		String description = "Creating RenderingPrimitiveList";
		Object result;

		public RenderRequest(Runnable task, String description) {
			this.task = task;
			this.description = description;
			result = null;
		}
	}

	/**
	 * The request most recently dispatched. Its task writes result, and the caller reads result
	 * once submit returns.
	 */
	private RenderRequest currentRequest;
	/**
	 * Set at the end of performRelease; any later submit throws IllegalStateException.
	 */
	private volatile boolean released;

	/**
	 * Teardown is posted to the loader thread because the shared context is current only there.
	 * The call blocks until teardown finishes.
	 */
	public void release() {

		Runnable task = new Runnable() {

			@Override
			public void run() {
				performRelease();
				busy = false;
			}
		};

		submit(new RenderRequest(task, "release"));
	}

	/**
	 * Buffers are deleted while the shared context is still current. Then the surface is
	 * destroyed, the context is unbound, and only then is it destroyed. Quitting the Looper lets
	 * loop() return, so run() and the thread end.
	 */
	private void performRelease() {
		GL20RenderingList.deleteAllBuffers();

		EGL10 egl = (EGL10) EGLContext.getEGL();
		GL20Renderer.logGlError("EGLContext.getEGL()");
		
		EGLDisplay display = egl.eglGetCurrentDisplay();

		GL20Renderer.logGlError("GL20ResourceLoader.release() getting current display");

		if (!egl.eglDestroySurface(display, surface))
			Log.w("GL20ResourceLoader",
					"Could not delete current surface in performRelease(): " + egl.eglGetError());
		GL20Renderer.logGlError("GL20ResourceLoader.release() dropped surface");

	    if (!egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
	    		EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)) {
	      Log.w("GL20ResourceLoader", "Could not set current context to null when getting shared context: " + egl.eglGetError());
	    }
	    
		if (!egl.eglDestroyContext(display, sharedContext)) {
			Log.w("GL20ResourceLoader",
					"Could not delete current context in performRelease(): " + egl.eglGetError());
		}
		sharedContext = null;
		
		glState = null;
		handler = null;
		released = true;
		Looper.myLooper().quit();
	}

	/**
	 * Callers queue here because the method is synchronized. busy is set before posting, so
	 * waitForCompletion cannot return before the task has run.
	 */
	synchronized private void submit(RenderRequest request) {
		if (released)
			throw new IllegalStateException(request.description + " attempted started from a dead resource loader.");

		busy = true;

		waitForHandler();
		dispatch(request);
		waitForCompletion();
	}

	/**
	 * Covers the gap between start() and run() creating the Handler.
	 */
	private void waitForHandler() {
		while (handler == null) {
			try {
				Thread.sleep(10);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Catching RuntimeException on the loader thread keeps the Looper alive and still clears busy.
	 * The caller then finds result null.
	 */
	private void dispatch(RenderRequest request) {
		currentRequest = request;
		final Runnable task = request.task;
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					Log.w("GL20ResourceLoader", "Request failed: " + currentRequest.description, e);
					busy = false;
				}
			}
		});
	}

	/**
	 * Polls every 10 ms and swallows interrupts, so only busy turning false ends the wait.
	 */
	private void waitForCompletion() {
		while (busy) {
			try {
				Thread.sleep(10);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * The handler is created only after the context is current, so no posted task can run before
	 * the context exists.
	 */
	@Override
	public void run() {

		makeSharedContext();
		Looper.prepare();
		handler = new Handler();
		Looper.loop();
	}

	@Override
	public void setDetailLevel(byte detailLevel) {
	}

	/**
	 * Flushes the shared context's pending GL commands.
	 */
	@Override
	public void endFrame() {
		GLES20.glFlush();
	}

	@Override
	public void beginFrame() {
	}

	@Override
	public void setClearColor(int rgba) {
	}

	@Override
	public void drawLine(Line line) {
	}

	@Override
	public void setCameraMatrix(float[] matrix) {}
	
	@Override
	public void setProjectionMatrix(float[] matrix) {}

	@Override
	public void fillPolygon(PointBuffer pointBuffer, Attributes attributes) {
	}

	@Override
	public void drawWith(Renderer drawMethod, Attributes attributes) {
	}

	@Override
	public void drawText(TextItem labelSpan) {
	}

	@Override
	public Font getFontMetrics() {
		return null;
	}

	@Override
	public Font getFont(String fontName) {
		return null;
	}

	@Override
	public Renderer getRenderer() {
		return null;
	}

	@Override
	public void drawShape(Triangle shape) {
	}

	@Override
	public void setClipEnabled(boolean enabled) {
	}

	@Override
	public void setTarget(Object windowHandle) {
	}

	@Override
	public CacheItem loadItem(String key) {
		return null;
	}

	@Override
	public CacheItem getItem(String iconName, Object icon) {
		return null;
	}

	@Override
	public void drawItem(CacheItem item, int x, int y) {
	}

	@Override
	public void drawItemTransformed(CacheItem item, int x, int y,
			int constraintWidth, int constraintHeight, int targetWidth, int borderWidth,
			int rotationAngle, int scaleTimes100) {
	}

	@Override
	public boolean canFillPolygons() {
		return false;
	}

	@Override
	public void setIconAlpha(int alpha) {
	}

	/**
	 * Builds a RegionMesh on the loader thread and calls its loadRegions with the renderer. If the
	 * task fails, this logs a warning and returns null.
	 */
	@Override
	public Path2 createIconMesh(final float[] x, final float[] y,
			final int count, String[] labelItems) {

		// Checked on the caller thread so a bad count fails before anything is posted.
		if (count < 1)
			throw new IllegalArgumentException("Attempted to create icon list with " + count
					+ " icons. At least one is required.");
		
		final String[] labels = labelItems;
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				GL20Renderer.logGlError("Creating icon list");
				RegionMesh iconList = new RegionMesh(x, y, count, labels);
				GL20Renderer.logGlError("Created icon list");
				iconList.loadRegions(glState);

				// The result is stored before busy is cleared, because the caller reads it as soon
				// as busy becomes false.
				currentRequest.result = iconList;
				busy = false;
			}
		};

		submit(new RenderRequest(task, "getIconList for " + count + " icons"));

		if (currentRequest.result == null)
			Log.w("GL20ResourceLoader", "Could not create icon list");

		return (Path2) currentRequest.result;
	}

	@Override
	public Path2 createLineMesh(final float[] x, final float[] y, final int count) {
		
		// Each create method follows the same pattern: validate, post a task that stores its
		// result and clears busy, then return the result or null.
		if (count < 1)
			throw new IllegalArgumentException("Attempted to create line list with " + count + " lines. At least one is required.");
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				GL20Renderer.logGlError("Creating line list");
				currentRequest.result = new LineMesh(x, y, count, 30f);
				GL20Renderer.logGlError("Created line list");
				busy = false;
			}
		};

		submit(new RenderRequest(task, "getIconList for " + count + " lines"));

		if (currentRequest.result == null)
			Log.w("GL20ResourceLoader", "Could not create line list");

		return (Path2) currentRequest.result;
	}

	/**
	 * count is the number of triangles; TriangleList reads 3 * count entries from each array.
	 */
	@Override
	public Path2 createTriangleList(final float[] xTriples,
			final float[] yTriples, final int count) {

		if (count < 1)
			throw new IllegalArgumentException("Attempted to create triangle list with " + count + " triangles. At least one is required.");
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				GL20Renderer.logGlError("Creating 2D triangle list");
				currentRequest.result = new TriangleList(xTriples, yTriples, count);
				GL20Renderer.logGlError("Created 2D triangle list");
				busy = false;
			}
		};

		submit(new RenderRequest(task, "getIconList for " + count + " 2D triangles"));

		if (currentRequest.result == null)
			Log.w("GL20ResourceLoader", "Could not create 2D triangle list");

		return (Path2) currentRequest.result;
	}

	/**
	 * Each vertex carries x, y and z, so the uploaded buffer has a 12-byte stride.
	 */
	@Override
	public Path2 createTriangleList3D(final float[] xTriples,
			final float[] yTriples, final float[] zTriples,
			final int count) {

		if (count < 1)
			throw new IllegalArgumentException("Attempted to create triangle list with " + count + " triangles. At least one is required.");
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				GL20Renderer.logGlError("Creating 3D triangle list");
				currentRequest.result = new TriangleList(xTriples, yTriples,
						zTriples, count);
				GL20Renderer.logGlError("Created 3D triangle list");
				busy = false;
			}
		};

		submit(new RenderRequest(task, "getIconList for " + count + " 3D triangles"));

		if (currentRequest.result == null)
			Log.w("GL20ResourceLoader", "Could not create 3D triangle list");

		return (Path2) currentRequest.result;
	}

	@Override
	public void drawIconMesh(Path2 path) {
	}

	@Override
	public void drawLineMesh(Path2 path, Line line) {
	}

	@Override
	public void fillTriangleList(Path2 path, int color) {
	}

	@Override
	public void setZClipping(boolean enabled) {
	}

	@Override
	public void setSize(int width, int height) {
	}

	@Override
	public boolean supportsMeshes() {
		return true;
	}

	@Override
	public void drawCircle(float x, float y, float r, int color) {		
	}

	@Override
	public void setServerLevel(int level) {
	}



}
