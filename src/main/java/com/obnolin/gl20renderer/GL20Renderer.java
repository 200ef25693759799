/*
 * Implements GraphicsContext over OpenGL ES 2.0 for one surface, and most methods issue GL calls,
 * so a GL context must be current. Single lines, shapes, text, icons and circles are queued into
 * five immediate batches. Each add first flushes the other batches, so at most one batch holds
 * pending work and the order of drawing across kinds is kept. Mesh draws flush every batch and
 * then draw through LinePainter, ListRenderer or BatchRenderer, which read the camera and
 * projection arrays held here by reference. A frame runs beginFrame (reset batches and clear),
 * then the draw calls, then endFrame (flush what remains).
 */
package com.obnolin.gl20renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.os.Build;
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

import java.nio.Buffer;
import java.nio.IntBuffer;

import unnamed.ImageCache;
import unnamed.Storage;

/**
 * A graphics context that draws with OpenGL ES 2.0.
 */
public class GL20Renderer implements GraphicsContext {
    /**
     * Shared by reference with the painters built in the constructor; setCameraMatrix and
     * setProjectionMatrix copy into these arrays in place so every painter sees the new values.
     */
    private float[] cameraMatrix = new float[16];

    /**
     * Shared with the mesh painters the same way as cameraMatrix, and overwritten in place by
     * setProjectionMatrix.
     */
    private float[] projectionMatrix = new float[16];

    private LinePainter linePainter;

    /**
     * Queues single Lines; beginFrame hands its capTexture to the circle batch every frame.
     */
    private LineBatch immediateLinePainter;

    private StripBatch immediateTrianglePainter;

    /**
     * Static, so GL_MAX_TEXTURE_SIZE is queried once per process and shared by all instances.
     */
    private static boolean maxTextureSizeQueried = false;

    private static int maxTextureSize;

    private TextureBatch immediateIconPainter;

    private ColorBatch immediateCirclePainter;

    private TextBatch immediateTextPainter;

    /**
     * Stays null if GLUTF8Font creation throws in the constructor, and getFontMetrics and getFont
     * then return null.
     */
    private GLUTF8Font font;

    /**
     * Clear color as 0..1 floats, unpacked by setClearColor and applied in beginFrame; the default
     * is transparent black.
     */
    private float clearRed = 0, clearGreen = 0, clearBlue = 0, clearAlpha = 0;

    /**
     * -1 so the first setSize always applies its size.
     */
    private int width = -1, height = -1;

    /**
     * Starts true; after setDetailLevel it is true only for level 2, and beginFrame uses it to
     * decide whether the coverage bit is cleared too.
     */
    private boolean stencilMode = true;

    /**
     * Mirrors whether depth test and face culling are enabled, so setZClipping touches GL only
     * when the value changes.
     */
    private boolean zClipping;

    private ListRenderer trianglePainter;

    private BatchRenderer iconListPainter;

    private IconAtlasManager iconFactory;

    private ClearChecker clearChecker;

    private int drawCount;

    /**
     * Asked in beginFrame; isClear() returning true, with stencilMode on, adds the coverage bit to
     * the clear mask. The checker may be null.
     */
    public interface ClearChecker {

        boolean isClear();

    }

    /**
     * Creates a new GL20 Renderer. Must be called with a current GL context.
     * 
     * @param clearChecker
     *            Consulted when choosing which buffers to clear
     * @param storage
     *            Passed to the image cache
     * @param width
     *            Width of the surface we are rendering to
     * @param height
     *            Height of the surface we are rendering to
     * @param fontSize
     *            Size of the default font
     */

    public GL20Renderer(ClearChecker clearChecker, Storage storage, int width, int height, int fontSize) {

        // Reports any GL error already pending before construction, so the later checks point at
        // the step just taken.
        logGlError("GL20Renderer constructor starts");

        this.clearChecker = clearChecker;

        ImageCache.initialize(storage);

        this.immediateLinePainter = new LineBatch();

        this.immediateTrianglePainter = new StripBatch();

        logGlError("GL20Renderer created immediateLinePainter and immediateTrianglePainter");

        boolean noEndCaps = false;

        // The renderer string is only checked on API 22 and later; on an Adreno GPU, noEndCaps
        // makes LinePainter skip its end-cap passes.
        if (Build.VERSION.SDK_INT >= 22) {

            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);

            logGlError("GL20Renderer glGetString(GLES20.GL_RENDERER)");

            if (renderer != null && renderer.contains("Adreno")) {

                Log.i("GL20Renderer", "Adreno GPU detected, forcing line end style to none.");

                noEndCaps = true;

            }

        }

        // Receives the matrix arrays by reference, not as copies.
        this.linePainter = new LinePainter(cameraMatrix, projectionMatrix, noEndCaps);

        logGlError("GL20Renderer created linePainter");

        this.immediateIconPainter = new TextureBatch();

        logGlError("GL20Renderer created immediateIconPainter");

        this.immediateCirclePainter = new ColorBatch();

        logGlError("GL20Renderer constructor ends");

        try {

            // The font atlas side is the smaller of 1024 and the GPU limit: a limit of 4096 gives
            // 1024, and a limit of 512 gives 512.
            int size = Math.min(1024, getMaxTextureSize());

            this.font = new GLUTF8Font("Helvetica", fontSize, size);

        } catch (Throwable e) {

            // Any failure, Errors included, is only logged, and construction continues with font
            // left null.
            Log.w("GL Font", "Unable to create font");

            e.printStackTrace();

        }

        // Built even when font is null.
        this.immediateTextPainter = new TextBatch(this.font);

        logGlError("GL20Renderer created immediateTextPainter");

        // Only the flag is set; depth test and culling start disabled, so the flag starts false and
        // the first setZClipping(true) enables them.
        this.zClipping = false;

        // Runs only after every immediate batch and linePainter exist, because setSize configures
        // them; width and height start at -1, so the size is always applied here.
        setSize(width, height);

        this.trianglePainter = new ListRenderer(cameraMatrix, projectionMatrix);

        logGlError("GL20Renderer created trianglePainter");

        this.iconListPainter = new BatchRenderer(cameraMatrix, projectionMatrix);

        logGlError("GL20Renderer created iconListPainter");

        this.iconFactory = new IconAtlasManager();

        logGlError("GL20Renderer created GLIconFactory");

    }

    /**
     * Queries lazily, so the first call needs a current GL context; later calls return the cached
     * value.
     */
    static int getMaxTextureSize() {

        if (!maxTextureSizeQueried) {

            int[] values = new int[1];

            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, values, 0);

            maxTextureSize = values[0];

            maxTextureSizeQueried = true;

        }

        return maxTextureSize;

    }

    @Override
    public void setDetailLevel(byte detailLevel) {

        // 02 is an octal literal equal to 2; any other detail level turns off stencil mode.
        stencilMode = detailLevel == 02;

    }

    @Override
    public void setSize(int width, int height) {

        // if the size is unchanged, skips everything
        if (width != this.width || height != this.height) {

            logGlError("Setting GL20Renderer dims " + width + ", " + height);

            // The fields are set before setGlState because glViewport reads them.
            this.width = width;

            this.height = height;

            logGlError("Setting GL State in setSize " + width + ", " + height);

            setGlState();

            logGlError("Set GL State in setSize " + width + ", " + height);

            immediateLinePainter.setViewport(width, height);

            logGlError("Did setSize " + width + ", " + height + " on immediateLinePainter");

            linePainter.setSize(width, height);

            logGlError("Did setSize " + width + ", " + height + " on linePainter");

            immediateTextPainter.setViewport(width, height);

            logGlError("Did setSize " + width + ", " + height + " on immediateTextPainter");

            immediateIconPainter.setProjection(width, height);

            logGlError("Did setSize " + width + ", " + height + " on immediateIconPainter");

            this.immediateCirclePainter.setProjection(width, height);

            logGlError("Did setSize " + width + ", " + height + " on immediateCirclePainter");

            immediateTrianglePainter.setViewport(width, height);

            logGlError("Set GL20Renderer dims " + width + ", " + height);

        }

    }

    /**
     * Sets the baseline state: a full-surface viewport, no polygon offset, stencil or dither, and
     * alpha blending src*a + dst*(1-a); for example, 50% red over white gives (1, 0.5, 0.5).
     */
    private void setGlState() {

        logGlError("setGLState start");

        GLES20.glViewport(0, 0, width, height);

        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);

        GLES20.glDisable(GLES20.GL_STENCIL_TEST);

        GLES20.glDisable(GLES20.GL_DITHER);

        setClipEnabled(false);

        GLES20.glEnable(GLES20.GL_BLEND);

        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        logGlError("reset end");

    }

    @Override
    public void setZClipping(boolean enabled) {

        logGlError("setZClipping start");

        if (enabled != zClipping) {

            // Pending batches are drawn first, so they are rendered with the old depth and cull
            // state.
            flushPainters(null);

            if (enabled) {

                GLES20.glEnable(GLES20.GL_DEPTH_TEST);

                GLES20.glEnable(GLES20.GL_CULL_FACE);

                // Discards front faces, as decided by the current glFrontFace winding.
                GLES20.glCullFace(GLES20.GL_FRONT);

            } else {

                GLES20.glDisable(GLES20.GL_DEPTH_TEST);

                GLES20.glDisable(GLES20.GL_CULL_FACE);

            }

            this.zClipping = enabled;

            logGlError("reset end");

        }

    }

    @Override
    public void beginFrame() {

        logGlError("reset start");

        // drawCount counts the draws since the last beginFrame.
        drawCount = 0;

        immediateLinePainter.reset();

        logGlError("after immediateLinePainter.reset()");

        immediateTrianglePainter.reset();

        logGlError("after immediateTrianglePainter.reset()");

        immediateTextPainter.reset();

        logGlError("after immediateTextPainter.reset()");

        this.immediateCirclePainter.reset();
        
        logGlError("after immediateCirclePainterPainter.reset()");

        // The color set by setClearColor.
        GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);

        logGlError("after glClearColor()");

        // 0x8000 is the NV coverage buffer bit
        int bufferMask = stencilMode && clearChecker != null && clearChecker.isClear() ? GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | 0x8000 : GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT;

        GLES20.glClear(bufferMask);

        logGlError("after glClear()");

        // Reassigned every frame, so the circle batch samples the line batch's cap texture.
        this.immediateCirclePainter.textureId = immediateLinePainter.capTexture;

        logGlError("reset end");

    }

    @Override
    public void setCameraMatrix(float[] matrix) {

        // Copies the first 16 floats into the shared camera matrix; the array needs at least
        // 16.
        System.arraycopy(matrix, 0, cameraMatrix, 0, 16);

    }

    @Override
    public void setProjectionMatrix(float[] matrix) {

        // Copies the first 16 floats into the shared projection matrix in place.
        System.arraycopy(matrix, 0, projectionMatrix, 0, 16);

    }

    /**
     * Must close each frame; otherwise the last queued batch is never drawn.
     */
    @Override
    public void endFrame() {

        flushPainters(null);

    }

    // flushes every immediate painter with pending work except the given one

    private void flushPainters(Object except) {

        // except is compared by identity; null flushes all five batches, in the order icons,
        // lines, text, strips, circles.
        if (except != immediateIconPainter) {

            if (immediateIconPainter.hasPending()) {

                immediateIconPainter.flush();

            }

        }

        if (except != immediateLinePainter) {

            if (this.immediateLinePainter.hasLines()) {

                this.immediateLinePainter.flush();

            }

        }

        if (except != this.immediateTextPainter) {

            if (this.immediateTextPainter.hasQuads()) {

                this.immediateTextPainter.flush();

            }

        }

        if (except != this.immediateTrianglePainter) {

            if (this.immediateTrianglePainter.hasSegments()) {

                this.immediateTrianglePainter.flush();

            }

        }

        if (except != this.immediateCirclePainter) {

            if (this.immediateCirclePainter.hasPending()) {

                this.immediateCirclePainter.flush();

            }

        }

    }

    @Override
    public void setClearColor(int color) {

        // The color is ARGB, and >>> keeps alpha positive. For example, 0x80FF0000 gives alpha
        // 128/255 ≈ 0.502, red 1, green 0 and blue 0, used from the next beginFrame.
        clearAlpha = (float) ((color & 0xff000000) >>> 24) / 255f;

        clearRed = (float) ((color & 0xff0000) >> 16) / 255f;

        clearGreen = (float) ((color & 0xff00) >> 8) / 255f;

        clearBlue = (float) (color & 0xff) / 255f;

    }

    @Override
    public void drawLine(Line line) {

        // Flushing the other batches first keeps earlier shapes of other kinds beneath this line;
        // the line itself is only queued here.
        flushPainters(immediateLinePainter);

        this.immediateLinePainter.addLine(line, height);

    }

    @Override
    public void fillPolygon(PointBuffer pointBuffer, Attributes currentStyle) {

        flushPainters(this.immediateTrianglePainter);

        // The outline is convex (label shields), so a fan from its first point fills it.
        for (int i = 1; i + 1 < pointBuffer.size; i++) {

            // The casts truncate the coordinates to int. With 5 points, i runs 1..3 and gives
            // triangles (0,1,2), (0,2,3) and (0,3,4); fewer than 3 points gives none.
            Triangle triangle = new Triangle((int) pointBuffer.xs[0], (int) pointBuffer.ys[0], (int) pointBuffer.xs[i],
                    (int) pointBuffer.ys[i], (int) pointBuffer.xs[i + 1], (int) pointBuffer.ys[i + 1]);

            // Every triangle of the fan takes the style's color.
            triangle.color = currentStyle.color;

            this.immediateTrianglePainter.addSegment(triangle, height);

        }

    }

    @Override
    public void drawWith(Renderer renderer, Attributes currentStyle) {

    }

    @Override
    public void drawText(TextItem text) {

        // Other batches are flushed first, then the text is queued for the next flush.
        flushPainters(this.immediateTextPainter);

        this.immediateTextPainter.addText(text, height);

    }

    @Override
    public Font getFontMetrics() {

        // May be null when font creation failed.
        return this.font;

    }

    @Override
    public Font getFont(String fontName) {

        // The name is ignored; every request gets the one default font.
        return getFontMetrics();

    }

    @Override
    public Renderer getRenderer() {

        return null;

    }

    @Override
    public void drawShape(Triangle shape) {

        flushPainters(this.immediateTrianglePainter);

        this.immediateTrianglePainter.addSegment(shape, height);

    }

    @Override
    public void setClipEnabled(boolean enabled) {

    }

    @Override
    public String getName() {

        return "GL20Renderer";

    }

    @Override
    public void setServerLevel(int level) {

    }

    @Override
    public void setTarget(Object target) {

    }

    @Override
    public CacheItem getItem(String key, Object data) {

        // data must be a Bitmap; any other type throws ClassCastException.
        return iconFactory.addIcon(key, (Bitmap) data);

    }

    @Override
    public CacheItem loadItem(String key) {

        return iconFactory.loadIcon(key);

    }

    @Override
    public void drawItem(CacheItem item, int x, int y) {

        flushPainters(this.immediateIconPainter);

        // item must be a GLGlyphTexture; any other CacheItem throws ClassCastException.
        GLGlyphTexture glIcon = (GLGlyphTexture) item;

        // Converts top-down y to bottom-up: with height 800, y = 100 becomes 700.
        this.immediateIconPainter.drawRegion(glIcon, x, height - y);

    }

    @Override
    public void drawItemTransformed(CacheItem item, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {

        flushPainters(this.immediateIconPainter);

        // Each corner's y is flipped the same way as in drawItem.
        int y0b = height - y0;

        int y1b = height - y1;

        int y2b = height - y2;

        int y3b = height - y3;

        GLGlyphTexture glIcon = (GLGlyphTexture) item;

        this.immediateIconPainter.drawRegionCoords(glIcon, x0, y0b, x1, y1b, x2, y2b, x3, y3b);

    }

    @Override
    public boolean canFillPolygons() {

        return false;

    }

    @Override
    public void setIconAlpha(int alpha) {

        // Both the mesh path and the immediate icon path get the alpha, so icons match however
        // they are drawn.
        this.iconListPainter.setAlpha(alpha);
        this.immediateIconPainter.setAlpha(alpha);

    }

    @Override
    public Path2 createIconMesh(float[] xs, float[] ys, int iconCount, String[] iconNames) {

        RegionMesh mesh = new RegionMesh(xs, ys, iconCount, iconNames);

        // Regions are resolved against this renderer before the mesh is returned.
        mesh.loadRegions(this);

        return mesh;

    }

    @Override
    public Path2 createLineMesh(float[] pathX, float[] pathY, int pointCount) {

        // The quads are built 30 units wide, whatever Line is drawn later; LinePainter passes its
        // own width, derived from Line.width, to the shaders.
        return new LineMesh(pathX, pathY, pointCount, 30);

    }

    @Override
    public Path2 createTriangleList(float[] xs, float[] ys, int triangleCount) {
        return new TriangleList(xs, ys, triangleCount);
    }

    @Override
    public Path2 createTriangleList3D(float[] xs, float[] ys, float[] zs, int triangleCount) {
        return new TriangleList(xs, ys, zs, triangleCount);
    }

    @Override
    public void drawIconMesh(Path2 path) {

        // Mesh draws go straight to GL, so every queued batch is flushed first and stays
        // underneath.
        flushPainters(null);

        drawCount++;

        logGlError("Drawing icons");

        this.iconListPainter.draw((RegionMesh) path);

        logGlError("Drew icons");

    }

    @Override
    public void drawLineMesh(Path2 path, Line line) {

        flushPainters(null);

        this.drawCount++;

        logGlError("Drawing lines");

        // The path must be a LineMesh, as returned by createLineMesh.
        this.linePainter.drawLine((LineMesh) path, line);

        logGlError("Drew lines");

    }

    @Override
    public void fillTriangleList(Path2 path, int color) {

        flushPainters(null);

        drawCount++;

        logGlError("Drawing areas");

        // The path must be a TriangleList, as returned by createTriangleList or createTriangleList3D.
        this.trianglePainter.draw((TriangleList) path, color);

        logGlError("Drew areas");

    }

    /**
     * Captures the current surface to a Bitmap and returns that bitmap.
     * 
     * @return a new bitmap
     */
    public Bitmap captureBitmap() {

        // Holds one int per pixel; a 1080x1920 surface needs 2,073,600 ints, about 8.3 MB, plus
        // two bitmaps of the same size.
        int bitmapBuffer[] = new int[width * height];

        // The array backs the buffer, so glReadPixels writes straight into bitmapBuffer, which
        // createBitmap then reads.
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);

        ((Buffer) intBuffer).position(0);

        // read the current surface into the buffer

        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer);

        // create a bitmap from that buffer

        Bitmap source = Bitmap.createBitmap(bitmapBuffer, width, height, Bitmap.Config.ARGB_8888);

        // paint we use when docking the source bitmap into the edited bitmap

        Paint paint = new Paint();

        // swaps the red and blue channels of the pixels read from GL

        float[] accessibilityArray = new float[]{0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0};

        // Output red takes input blue and output blue takes input red, while green and alpha pass
        // through unchanged.
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(new ColorMatrix(accessibilityArray));

        paint.setColorFilter(filter);

        Bitmap bord = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bord);

        // GL rows start at the bottom, so flip vertically

        Matrix matrix = new Matrix();

        // The scale followed by the translate maps row y to height - y, so the bottom-up GL rows
        // land top-down.
        matrix.setScale(1, -1);

        matrix.postTranslate(0, bord.getHeight());

        canvas.setMatrix(matrix);

        canvas.drawBitmap(source, 0, 0, paint);

        return bord;

    }

    @Override
    public boolean supportsMeshes() {

        return true;

    }

    public static void logGlError(String message) {

        // glGetError returns one recorded error flag and clears it, so each call reports at most
        // one code, logged against the step named in message.
        int err = GLES20.glGetError();

        if (err != 0) {

            Log.e("GL20Renderer", "GLES20 ERROR: " + message + " " + err);

            Log.e("GL20Renderer", describeGlError(err));

        }

    }

    /**
     * Maps the standard GL codes 1280 (invalid enum), 1281 (invalid value), 1282 (invalid
     * operation), 1285 (out of memory) and 1286 (invalid framebuffer operation); any other code,
     * such as 1283, yields UNKNOWN ERROR.
     */
    public static String describeGlError(int err) {

        String errMeaning = "UNKNOWN ERROR";

        if (err == 0) {

            errMeaning = "No error has been recorded.";

        }

        else if (err == 1280) {

            errMeaning = "An unacceptable value is specified for an enumerated argument.";

        }

        else if (err == 1281) {

            errMeaning = "A numeric argument is out of range.";

        }

        else if (err == 1282) {

            errMeaning = "The specified operation is not allowed in the current state.";

        }

        else if (err == 1285) {

            errMeaning = "There is not enough memory left to execute the command. The state of the GL is undefined, except for the state of the error flags, after this error is recorded.";

        }
        else if (err == 1286) {

            errMeaning = "The command is trying to render to or read from the framebuffer while the currently bound framebuffer is not framebuffer complete (i.e. the return value from glCheckFramebufferStatus is not GL_FRAMEBUFFER_COMPLETE).";

        }

        return errMeaning;

    }

    @Override
    public void drawCircle(float x, float y, float radius, int color) {

        // Flushes the other batches, then queues the circle with y flipped as in drawItem.
        flushPainters(this.immediateCirclePainter);

        this.immediateCirclePainter.addQuad(x, this.height - y, radius, color);

    }

}
