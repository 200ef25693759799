/*
 * Draws 2D primitives through OpenGL ES 1.1 fixed-function calls by routing each request into one
 * of five batches: lines, text, images, triangles (the polyline batch) and circles. Before adding
 * its primitive to its own batch, each draw method checks the other four batches in an else-if
 * chain and flushes the first one holding data. Draws of one kind therefore pile up until a draw
 * of another kind or endFrame forces a flush. Callers measure y down from the top, but the
 * orthographic projection set in applyGlState puts y = 0 at the bottom, so each batched y becomes
 * viewHeight - y. The GL11 context lives in the shared GLState, which applyGlState, captureScreen
 * and LineBatcher read from there.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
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

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLRenderer implements GraphicsContext
{
	/**
	 * Clear color components in the 0..1 range GL takes, set from an ARGB int by setClearColor and
	 * applied in beginFrame.
	 */
	private float clearRed = 0;
	private float clearGreen = 0;
	private float clearBlue = 0;
	private float clearAlpha = 0;
	/**
	 * Starting at -1 makes the first setSize always apply GL state.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;
	/**
	 * Stays null if TextFont construction throws in the constructor.
	 */
	private TextFont font;
	private GlIconFactory textureManager;
	private LineBatcher lineBatch;
	private TextBatch textBatch;
	private ImageBatch imageBatch;
	PolylineBatch polylineBatch;
	/**
	 * Circle batch; beginFrame hands it the line batcher's circle texture.
	 */
	private BatchState circleBatch;
	
	 public GLRenderer(GL11 gl, Storage storage, EGLConfig config, int width, int height, int fontHeight)
	 {
		 ImageCache.initialize(storage);
		 GLState.reset();
		 // This must come before setSize, because applyGlState reads GLState.gl.
		 setTarget(gl);
		 setSize(width, height);
		 // A font failure is only logged: font stays null, and that null is what TextBatch
		 // receives and what getFontMetrics and getFont return.
		 try
		 {
			 font = new TextFont("Helvetica", fontHeight);
		 }
		 catch (Throwable e)
		 {
			 Log.w("GL Font", "Unable to create font");
			 e.printStackTrace();
		 }		
		 textureManager = new GlIconFactory();		 
		 // LineBatcher allocates its arrays and circle texture only on its first reset(), which
		 // beginFrame performs, so beginFrame must run before the first drawLine.
		 lineBatch = new LineBatcher();
		 textBatch = new TextBatch(font);
		 imageBatch = new ImageBatch();
		 polylineBatch = new PolylineBatch();
		 circleBatch = new BatchState();
	 }
		
	 @Override
	 public void setDetailLevel(byte style) 
	 {
	 }
	 

	 @Override
	 public void setSize(int width, int height) 
	 {
		 // Repeated calls with the same size, such as 1080x1920 twice, skip the GL work; the new
		 // size is stored before applyGlState because that method reads viewWidth and viewHeight.
		 if( width != viewWidth || height != viewHeight )
		 {
			 viewWidth = width;
			 viewHeight = height;
			 applyGlState();
			 GLState.setViewportSize(width, height);
		 }
	 }

	private void applyGlState()
	{
		 GL11 gl = GLState.gl;
		 
		 gl.glViewport(0, 0, viewWidth, viewHeight);
         gl.glMatrixMode(GL11.GL_PROJECTION);
         gl.glLoadIdentity();
         // Maps x 0..viewWidth and y 0..viewHeight onto the viewport with y = 0 at the bottom,
         // which is why the draw methods flip y.
         gl.glOrthof(0.0f, viewWidth, 0.0f, viewHeight, -1f, 1f);
        
         
         // Each of these features is switched off here, whatever earlier GL use left enabled.
         gl.glDisable(GL11.GL_COLOR_LOGIC_OP);
         gl.glDisable(GL11.GL_COLOR_MATERIAL);
         gl.glDisable(GL11.GL_CULL_FACE);
         gl.glDisable(GL11.GL_DEPTH_TEST);
        
         gl.glDisable(GL11.GL_LIGHTING);
         gl.glDisable(GL11.GL_LINE_SMOOTH);
         gl.glDisable(GL11.GL_MULTISAMPLE);
         gl.glDisable(GL11.GL_NORMALIZE);
         
         gl.glDisable(GL11.GL_POINT_SMOOTH);
         gl.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
         gl.glDisable(GL11.GL_RESCALE_NORMAL);
         gl.glDisable(GL11.GL_STENCIL_TEST);
         gl.glDisable(GL11.GL_DITHER);
         gl.glDisable(GL10.GL_ALPHA_TEST);
         GLState.setTexture2DEnabled(true);

         // GL_REPLACE makes textured fragments take the texture's color and alpha instead of
         // multiplying them by the current color.
         gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
         gl.glEnable(GL10.GL_BLEND);
         // Standard alpha blending: result = src * srcAlpha + dst * (1 - srcAlpha).
         gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
         // Vertex arrays are enabled once here; LineBatcher only sets pointers and calls
         // glDrawArrays.
         gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
	}
	 
	 /**
	  * Runs at the start of a frame: it drops unflushed geometry and clears to the color from
	  * setClearColor.
	  */
	 @Override
	 public void beginFrame() 
	 {
		 GL11 gl = GLState.gl; 
		// Resetting drops geometry left from the previous frame; for LineBatcher the first reset
		// also allocates its buffers and circle texture.
		lineBatch.reset();
		textBatch.reset();
		imageBatch.reset();
		polylineBatch.reset();
		textureManager.flushPending();
		circleBatch.reset();
		
		gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		gl.glClear(GL11.GL_COLOR_BUFFER_BIT);
		// Must follow lineBatch.reset(): on the first frame that reset creates lineBatch.texture,
		// which is copied here into circleBatch.startZ.
		circleBatch.startZ = lineBatch.texture;
	 }
	 
	 @Override
	 public void endFrame() 
	 {
         // Flushes only the first batch in this order that reports data; every draw method runs
         // the same kind of chain over the other four batches before adding to its own.
         if( lineBatch.hasLines() )
         {
        	 lineBatch.flush();
         }
         else if( textBatch.hasGlyphs() )
         {
        	 textBatch.flush();
         }
         else if ( imageBatch.hasImages() )
         {
        	 imageBatch.flush();
         }
         else if( polylineBatch.hasQuads() )
         {
        	 polylineBatch.flush();
         }
         else if( circleBatch.hasPending() )
         {
        	 circleBatch.flush();
         }
	 }
	 
	 
	 @Override
	 public void setClearColor(int argb) 
	 {
		 // The unsigned shift keeps alpha positive: 0x80FF0000 gives alpha 128/255 ≈ 0.50 and red
		 // 1.0, whereas a signed shift of a value with the top bit set goes negative.
		 clearAlpha = ((argb & 0xff000000) >>> 24) / 255f;
		 clearRed = ((argb & 0x00ff0000) >> 16) / 255f;
		 clearGreen = ((argb & 0x0000ff00) >> 8) / 255f;
		 clearBlue = (argb & 0x000000ff) / 255f;
	 }
	 
	 @Override
	 public void drawLine(Line line) 
	 {
		 // Flushes the first pending text, image, triangle or circle batch so earlier draws of
		 // other kinds reach GL before this line; lines keep accumulating in lineBatch.
		 if( textBatch.hasGlyphs() )
		 {
			 textBatch.flush();
		 }
		 else if ( imageBatch.hasImages() )
		 {
			 imageBatch.flush();
		 }
		 else if( polylineBatch.hasQuads() )
		 {
			 polylineBatch.flush();
		 }
		 else if( circleBatch.hasPending() )
         {
        	 circleBatch.flush();
         }
		 
		 // lineBatch flips y itself with the height passed here, e.g. y = 100 in an 800-pixel view
		 // becomes 700.
		 lineBatch.addLine(line, viewHeight);
	 }
	 
	 @Override
	 public void fillPolygon(PointBuffer vertices, Attributes attr) {
		 // The outline is convex (label shields), so a fan from its first point fills it.
		 for (int i = 1; i + 1 < vertices.size; i++)
		 {
			 // A five-point outline yields three triangles, (0,1,2), (0,2,3) and (0,3,4); fewer
			 // than three points yield none. Coordinates are truncated to int, and each triangle
			 // goes through drawShape into polylineBatch.
			 Triangle triangle = new Triangle((int) vertices.xs[0], (int) vertices.ys[0], (int) vertices.xs[i],
					 (int) vertices.ys[i], (int) vertices.xs[i + 1], (int) vertices.ys[i + 1]);
			 triangle.color = attr.color;
			 drawShape(triangle);
		 }
	 }

	 @Override
	 public void drawWith(Renderer renderer, Attributes attr) {
	     
	 }

	 @Override
	 public void drawText(TextItem text) 
	 {
		 // Same chain over the line, image, triangle and circle batches; textBatch receives
		 // viewHeight, as lineBatch does.
		 if( lineBatch.hasLines() )
		 {
			 lineBatch.flush();
		 }
		 else if ( imageBatch.hasImages() )
		 {
			 imageBatch.flush();
		 }
		 else if( polylineBatch.hasQuads() )
		 {
			polylineBatch.flush(); 
		 }
		 else if( circleBatch.hasPending() )
         {
        	 circleBatch.flush();
         }
		 
		 textBatch.addText(text, viewHeight);
	 }
	 
	 @Override
	 public Font getFontMetrics() {
	     return font;
	 }

	 @Override
	 public Font getFont(String family) {
	     // Every family maps to the one font.
	     return getFontMetrics();
	 }


	 @Override
	 public Renderer getRenderer() {
	     return null;
	 }


	 @Override
	 public void drawShape(Triangle shape) 
	 {
		 // Triangles are queued in polylineBatch through addQuad after the line, image, text or
		 // circle batch is flushed.
		 if( lineBatch.hasLines() )
		 {
			 lineBatch.flush();
		 }
		 else if ( imageBatch.hasImages() )
		 {
			 imageBatch.flush();
		 }
		 else if( textBatch.hasGlyphs() )
		 {
			 textBatch.flush();
		 }
		 else if( circleBatch.hasPending() )
         {
        	 circleBatch.flush();
         }
		 
		 polylineBatch.addQuad(shape, viewHeight);
	 }
	 
	 @Override
	 public void setClipEnabled(boolean enabled) {
	    
	 }

	 @Override
	 public String getName() {
	     return "GLRenderer";
	 }

	 @Override
	 public void setServerLevel(int level) {
	 }

	 @Override
	 public void setTarget(Object target) 
	 {
		// The context is stored globally in GLState, so it is shared by everything drawing through
		// GLState.
		if( !(target instanceof GL11) ) throw new IllegalArgumentException("Only GL11 objects may serve as context for GLRenderer");
		// Reached only for a GL11 target; null also fails the instanceof test above and throws.
		GLState.gl = (GL11)target;
	 }

	 @Override
	 public CacheItem getItem(String uri, Object data) 
	 {
		// data must be a Bitmap, or the cast throws ClassCastException.
		return textureManager.getOrCreate(uri, (Bitmap)data);
	 }

	 @Override
	 public CacheItem loadItem(String uri)
	 {
	    return textureManager.getBitmap(uri);
	 }

	 @Override
	 public void drawItemTransformed(CacheItem item, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) 
	 {
		 if( lineBatch.hasLines() )
		 {
			 lineBatch.flush();
		 }
		 else if( textBatch.hasGlyphs() )
		 {
			 textBatch.flush();
		 }		 
		 else if( polylineBatch.hasQuads() )
		 {
			 polylineBatch.flush();
		 }
		 else if( circleBatch.hasPending() )
         {
        	 circleBatch.flush();
         }
		 
		 // Each of the four corners is flipped into the bottom-up projection, e.g. y0 = 50 with
		 // viewHeight 800 becomes 750; item must be an AtlasRegion, or the cast throws.
		 y0 = viewHeight - y0;
		 y1 = viewHeight - y1;
		 y2 = viewHeight - y2;
		 y3 = viewHeight - y3;
		 imageBatch.addImage((AtlasRegion)item, x0, y0, x1, y1, x2, y2, x3, y3);
	 }

	 @Override
	 public void drawItem(CacheItem item, int x, int y) 
	 {		 
		 if( lineBatch.hasLines() )
		 {
			 lineBatch.flush();
		 }
		 else if( textBatch.hasGlyphs() )
		 {
			 textBatch.flush();
		 }		 
		 else if( polylineBatch.hasQuads() )
		 {
			 polylineBatch.flush();
		 }
		 else if( circleBatch.hasPending() )
         {
        	 circleBatch.flush();
         }
		 
		 // Only y is flipped; x passes through, and item must be an AtlasRegion.
		 y = viewHeight - y;
		 imageBatch.addImage((AtlasRegion)item, x, y);
	 }

	 @Override
	 public boolean canFillPolygons() {
	     return false;
	 }

	 @Override
	 public void setIconAlpha(int alpha) 
	 {
		 imageBatch.setAlpha(alpha);
	 }

    public Bitmap captureScreen()
    {
        // Uses the viewport size recorded in GLState rather than viewWidth and viewHeight.
        int width = GLState.viewportWidth;
        int height = GLState.viewportHeight;
        
        GL10 gl = GLState.gl;
        // One int per pixel: a 1080x1920 view needs about 2.07 million ints (8.3 MB), and two
        // bitmaps of that size are made below.
        int bitmapBuffer[] = new int[width * height];
        
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);
        
        // glReadPixels fills rows from the bottom of the framebuffer up, with the four RGBA bytes
        // of each pixel packed into one int.
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
        Bitmap bitmap = Bitmap.createBitmap(bitmapBuffer, width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // The matrix swaps the red and blue channels, its first row taking blue and its third
        // taking red, while green and alpha pass through.
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0,0,1,0,0,
                0,1,0,0,0,
                1,0,0,0,0,
                0,0,0,1,0
        })));

        Bitmap flippedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(flippedBitmap);

        // y' = -y + height turns GL's bottom-up rows top-down: source row 0, which holds the
        // bottom of the screen, lands on the last row.
        Matrix matrix = new Matrix();
        matrix.setScale(1, -1);
        matrix.postTranslate(0, flippedBitmap.getHeight());

        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return flippedBitmap;
    }

	@Override
	public void setCameraMatrix(float[] matrix)
	{
	}

    @Override
    public void setProjectionMatrix(float[] matrix)
    {
        
    }

    @Override
    public Path2 createIconMesh(float[] xs, float[] ys, int iconCount, String[] iconNames)
    {
        return null;
    }

    @Override
    public Path2 createLineMesh(float[] xs, float[] ys, int segmentCount)
    {
        return null;
    }

    @Override
    public Path2 createTriangleList(float[] xs, float[] ys, int triangleCount)
    {
        return null;
    }

    @Override
    public Path2 createTriangleList3D(float[] xs, float[] ys, float[] zs, int triangleCount)
    {
        return null;
    }

    @Override
    public void drawIconMesh(Path2 path)
    {
        throw new UnsupportedOperationException("Method not implemented. Try the GL2.0 renderer.");
    }

    @Override
    public void drawLineMesh(Path2 path, Line line)
    {
        throw new UnsupportedOperationException("Method not implemented. Try the GL2.0 renderer.");
    }

    @Override
    public void fillTriangleList(Path2 path, int color)
    {
        throw new UnsupportedOperationException("Method not implemented. Try the GL2.0 renderer.");
    }

    @Override
    public void setZClipping(boolean enabled)
    {
        throw new UnsupportedOperationException("Method not implemented. Try the GL2.0 renderer.");
    }


    @Override
    public boolean supportsMeshes()
    {
        // Reports no mesh support, in line with the mesh factory methods above returning null and
        // the mesh draw methods throwing UnsupportedOperationException.
        return false;
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, int color)
    {
        // Flushes the first pending line, text, triangle or image batch, then flips cy into the
        // bottom-up projection; cx and radius pass through unchanged.
        if (lineBatch.hasLines())
        {
            lineBatch.flush();
        }
        else if (textBatch.hasGlyphs())
        {
            textBatch.flush();
        }
        else if (polylineBatch.hasQuads())
        {
            polylineBatch.flush();
        }
        else if (imageBatch.hasImages())
        {
            imageBatch.flush();
        }
        cy = viewHeight - cy;
        circleBatch.submit(cx, cy, radius, color);
    }
}
