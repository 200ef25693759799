/*
 * Collects square quads with one ARGB color each in plain float arrays, then copies them into
 * direct buffers and draws them all in one shader call on flush. addQuad only writes into the
 * arrays; flush uploads, draws with textureId and resets the cursors. Storage is created lazily by
 * the first reset call, so reset must run before the first addQuad. Capacity starts at 1000 quads
 * and grows by 500 whenever a quad is added with quadCount at capacity - 1.
 */
package com.obnolin.gl20renderer;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import unnamed.VertexColorTextureProgram;

/**
 * Colored sprite batch.
 * Simple vertex-color-texture shader.
 */
public class ColorBatch {

	/** Texture ID used when drawing. */
	int textureId;

	/** Quad capacity. */
	int capacity;

	/** Pending quad count. */
	int quadCount;

	/** Internal vertices buffer. */
	float[] vertices;
	/**
	 * Parallel to vertices: 12 texture floats and 24 color floats per quad.
	 */
	float[] texCoords;
	float[] colors;
	/**
	 * Write cursors into the three arrays; after n quads they sit at 12n, 12n and 24n.
	 */
	int vertexIndex;
	int texCoordIndex;
	int colorIndex;
	/**
	 * Direct native-order copies of the arrays, filled only by upload.
	 */
	FloatBuffer vertexBuffer;
	FloatBuffer texCoordBuffer;
	FloatBuffer colorBuffer;

	/** Flag for lazy initialization. */
	private boolean initialized = false;

	/** Internal shader program. */
	private VertexColorTextureProgram shader;

	/**
	 * Arrays and buffers are not created here; reset allocates them on its first call.
	 */
	ColorBatch() {
		shader = new VertexColorTextureProgram();
	}

	/**
	 * Maps x 0..width and y 0..height, with the origin at bottom-left, onto clip space; for an
	 * 800×600 target, x = 400 lands at the center.
	 */
	public void setProjection( int width, int height ) {
		float[] projection = new float[ 16 ];
		Matrix.orthoM( projection, 0, 0, width, 0, height, -1, 1 );

		shader.useProgram();
		shader.setMatrix( projection );
	}

	/**
	 * 1000 quads give 12000 vertex floats, 12000 texture floats and 24000 color floats.
	 */
	private void allocate() {
		capacity = 1000;
		vertices = new float[ capacity * 4 * 3 ];	// 6 vertices * 2 components
		texCoords = new float[ capacity * 4 * 3 ];	// 6 texCoords * 2 components
		colors = new float[ capacity * 6 * 4 ];		// 6 vertices * 4 components (rgba)
		createBuffers();
		initialized = true;
	}

	/**
	 * The arrays keep their contents, but the direct buffers are replaced empty; nothing is lost
	 * because upload refills them from the arrays at flush.
	 */
	private void grow() {
		capacity = capacity + 500;
		float[] newVertices = new float[ capacity * 4 * 3 ];
		System.arraycopy( vertices, 0, newVertices, 0, vertices.length );
		vertices = newVertices;
		float[] newCoords = new float[ capacity * 4 * 3 ];
		System.arraycopy( texCoords, 0, newCoords, 0, texCoords.length );
		texCoords = newCoords;
		float[] newColors = new float[ capacity * 6 * 4 ];
		System.arraycopy( colors, 0, newColors, 0, colors.length );
		colors = newColors;
		createBuffers();
	}

	private void createBuffers() {
		// Four bytes per float, in native order as GL expects.
		ByteBuffer vbb = ByteBuffer.allocateDirect( ( vertices.length ) * 4 );
		vbb.order( ByteOrder.nativeOrder() );
		vertexBuffer = vbb.asFloatBuffer();

		ByteBuffer cbb = ByteBuffer.allocateDirect( ( texCoords.length ) * 4 );
		cbb.order( ByteOrder.nativeOrder() );
		texCoordBuffer = cbb.asFloatBuffer();

		ByteBuffer rbb = ByteBuffer.allocateDirect( ( colors.length ) * 4 );
		rbb.order( ByteOrder.nativeOrder() );
		colorBuffer = rbb.asFloatBuffer();
	}

	/**
	 * Builds an axis-aligned square of side 2 * radius as two triangles; center (10, 20) with
	 * radius 5 gives x 5..15 and y 15..25.
	 */
	void addQuad( float centerX, float centerY, float radius, int argb ) {

		// grow buffers
		if ( quadCount == capacity - 1 ) { grow(); }

		// calculate positions
		float x1 = centerX - radius;
		float y1 = centerY - radius;
		float x2 = 2 * radius + x1;
		float y2 = 2 * radius + y1;

		// bottom-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y2;

		// bottom-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y2;

		// top-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y1;

		// top-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y1;

		// top-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y1;

		// bottom-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y2;

		// bottom-left
		texCoords[ texCoordIndex++ ] = 0;
		texCoords[ texCoordIndex++ ] = 1;

		// bottom-right
		texCoords[ texCoordIndex++ ] = 1;
		texCoords[ texCoordIndex++ ] = 1;

		// top-left
		texCoords[ texCoordIndex++ ] = 0;
		texCoords[ texCoordIndex++ ] = 0;

		// top-left
		texCoords[ texCoordIndex++ ] = 0;
		texCoords[ texCoordIndex++ ] = 0;

		// top-right
		texCoords[ texCoordIndex++ ] = 1;
		texCoords[ texCoordIndex++ ] = 0;

		// bottom-right
		texCoords[ texCoordIndex++ ] = 1;
		texCoords[ texCoordIndex++ ] = 1;

		// Each channel is masked after shifting, so sign extension of a negative argb does not
		// leak in; 0x80FF0000 gives alpha 128/255 ≈ 0.50 and red 1.0.
		float alpha = ( ( argb >> 24 ) & 255 ) / 255f;
		float red = ( ( argb >> 16 ) & 255 ) / 255f;
		float green = ( ( argb >> 8 ) & 255 ) / 255f;
		float blue = ( argb & 255 ) / 255f;

		// bottom-left
		colors[ colorIndex++ ] = red;
		colors[ colorIndex++ ] = green;
		colors[ colorIndex++ ] = blue;
		colors[ colorIndex++ ] = alpha;

		// bottom-right
		colors[ colorIndex++ ] = red;
		colors[ colorIndex++ ] = green;
		colors[ colorIndex++ ] = blue;
		colors[ colorIndex++ ] = alpha;

		// top-left
		colors[ colorIndex++ ] = red;
		colors[ colorIndex++ ] = green;
		colors[ colorIndex++ ] = blue;
		colors[ colorIndex++ ] = alpha;

		// top-left
		colors[ colorIndex++ ] = red;
		colors[ colorIndex++ ] = green;
		colors[ colorIndex++ ] = blue;
		colors[ colorIndex++ ] = alpha;

		// top-right
		colors[ colorIndex++ ] = red;
		colors[ colorIndex++ ] = green;
		colors[ colorIndex++ ] = blue;
		colors[ colorIndex++ ] = alpha;

		// bottom-right
		colors[ colorIndex++ ] = red;
		colors[ colorIndex++ ] = green;
		colors[ colorIndex++ ] = blue;
		colors[ colorIndex++ ] = alpha;

		quadCount++;
	}

	/**
	 * Uploads, draws, then resets, so the same pending quads are never drawn twice.
	 */
	void flush() {

		// copy quads into the buffers
		upload();

		// draw all quads in a single call
		shader.useProgram();
		int pointCount = quadCount * 2;
		shader.useProgram();
		shader.draw( pointCount, false, vertexBuffer, texCoordBuffer, colorBuffer, textureId );

		// reset for next batch
		reset();
	}

	/**
	 * put writes from each buffer's current position; rewinding afterwards lets the draw read from
	 * the first float.
	 */
	private void upload() {
		vertexBuffer.put( vertices, 0, vertexIndex );
		texCoordBuffer.put( texCoords, 0, texCoordIndex );
		colorBuffer.put( colors, 0, colorIndex );
		( (Buffer) vertexBuffer ).position( 0 );
		( (Buffer) texCoordBuffer ).position( 0 );
		( (Buffer) colorBuffer ).position( 0 );
	}

	/**
	 * Besides clearing the batch, this is the only path that allocates storage, on the first call.
	 */
	void reset() {
		if ( !initialized ) {
			allocate();
		}
		vertexIndex = 0;
		texCoordIndex = 0;
		colorIndex = 0;
		quadCount = 0;
		( (Buffer) vertexBuffer ).position( 0 );
		( (Buffer) texCoordBuffer ).position( 0 );
		( (Buffer) colorBuffer ).position( 0 );
	}

	boolean hasPending() {
		return quadCount > 0;
	}
}
