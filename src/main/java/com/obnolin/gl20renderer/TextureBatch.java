/*
 * Batches textured sprites from atlas regions into triangle lists and draws each batch in a single
 * GL_TRIANGLES call with an alpha-texture shader. drawRegion and drawRegionCoords append one
 * six-vertex quad to the position and texture-coordinate arrays, flushing first whenever the
 * region's texture differs from the one already pending. flush copies the arrays into direct
 * buffers, binds the texture, points the shader attributes at the buffers in client memory, draws
 * and resets. Changing alpha also flushes first, so queued quads keep the alpha they were added
 * under. Static counters total draw calls, sprites and vertices across all instances.
 */
package com.obnolin.gl20renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import unnamed.AlphaTextureProgram;

/**
 * Textured sprite batch.
 */
class TextureBatch {

	/**
	 * Shared by every instance and never reset here; each flush adds one call, quadCount sprites
	 * and quadCount × 6 vertices.
	 */
	private static int drawCalls;
	private static int totalSprites;
	private static int totalVertices;

	/** Quad capacity. */
	int capacity;

	int quadCount;

	/** Internal vertices buffer. */
	float[] vertices;

	/** Internal texturing buffer. */
	float[] colors;

	/**
	 * Starts at 0, so the constructor's setAlpha(255) always reaches the shader.
	 */
	private int alpha;

	int vertexIndex;
	int colorIndex;

	FloatBuffer vertexBuffer;
	FloatBuffer colorBuffer;

	/**
	 * Texture of the pending batch; every quad in one batch shares it.
	 */
	int textureId;

	/** Internal shader program. */
	private AlphaTextureProgram shader;

	/**
	 * Storage and cursors are ready before setAlpha runs, because setAlpha checks hasPending.
	 */
	TextureBatch() {
		shader = new AlphaTextureProgram();
		allocate();
		reset();
		shader.useProgram();
		setAlpha( 255 );
	}

	/**
	 * Orthographic mapping of x 0..width and y 0..height onto clip space, origin at bottom-left.
	 */
	public void setProjection( int width, int height ) {
		float[] projection = new float[ 16 ];
		Matrix.orthoM( projection, 0, 0, width, 0, height, -1, 1 );

		shader.useProgram();
		shader.setMatrix( projection );
	}

	/**
	 * Twelve floats per quad in each array: six vertices of two components.
	 */
	private void allocate() {
		capacity = 1000;
		vertices = new float[ capacity * 6 * 2 ];	// 6 vertices * 2 components
		colors = new float[ capacity * 6 * 2 ];	// 6 texCoords * 2 components
		createBuffers();
	}

	/**
	 * Adds 500 quads; array contents are copied, while the new direct buffers start empty and are
	 * refilled at the next upload.
	 */
	private void grow() {
		capacity = capacity + 500;
		float[] newVertices = new float[ capacity * 6 * 2 ];
		System.arraycopy( vertices, 0, newVertices, 0, vertices.length );
		vertices = newVertices;
		float[] newColors = new float[ capacity * 6 * 2 ];
		System.arraycopy( colors, 0, newColors, 0, colors.length );
		colors = newColors;
		createBuffers();
	}

	private void createBuffers() {
		ByteBuffer vbb = ByteBuffer.allocateDirect( ( vertices.length ) * 4 );
		vbb.order( ByteOrder.nativeOrder() );
		vertexBuffer = vbb.asFloatBuffer();
		ByteBuffer cbb = ByteBuffer.allocateDirect( ( colors.length ) * 4 );
		cbb.order( ByteOrder.nativeOrder() );
		colorBuffer = cbb.asFloatBuffer();
	}

	/**
	 * A texture change ends the current batch; drawing regions from two atlases in turn therefore
	 * costs one draw call per switch.
	 */
	void drawRegion( GLGlyphTexture region, int centerX, int centerY ) {

		if ( quadCount == 0 ) {
			textureId = region.textureId;
		} else if ( region.textureId != textureId ) {
			flush();
			textureId = region.textureId;
		}

		// grow buffers
		if ( quadCount == capacity - 1 ) { grow(); }

		// center the sprite on the given point
		float spriteWidth = region.imageWidth;
		float spriteHeight = region.imageHeight;
		// Division is in float, so a 33-pixel-wide region centered at x = 100 spans 83.5 to 116.5;
		// a 32×16 region at (100, 50) spans x 84..116 and y 42..58.
		float x1 = centerX - spriteWidth / 2;
		float y1 = centerY - spriteHeight / 2;
		float x2 = x1 + spriteWidth;
		float y2 = y1 + spriteHeight;

		// first triangle ------

		// bottom-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y2;

		// bottom-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y2;

		// top-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y1;

		// second triangle -----

		// top-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y1;

		// top-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y1;

		// bottom-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y2;

		// texture coordinates

		// first vertex
		colors[ colorIndex++ ] = region.texU0;
		colors[ colorIndex++ ] = region.texV0;

		// second vertex
		colors[ colorIndex++ ] = region.texU1;
		colors[ colorIndex++ ] = region.texV1;

		// third vertex
		colors[ colorIndex++ ] = region.texU2;
		colors[ colorIndex++ ] = region.texV2;

		// fourth vertex
		colors[ colorIndex++ ] = region.texU3;
		colors[ colorIndex++ ] = region.texV3;

		// fifth vertex
		colors[ colorIndex++ ] = region.texU4;
		colors[ colorIndex++ ] = region.texV4;

		// sixth vertex
		colors[ colorIndex++ ] = region.texU5;
		colors[ colorIndex++ ] = region.texV5;

		quadCount++;
	}

	/**
	 * Corners 1 to 4 are taken as given, so any quadrilateral can be drawn; the triangles are (4,
	 * 3, 1) and (1, 2, 3).
	 */
	void drawRegionCoords( GLGlyphTexture region, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4 ) {

		if ( quadCount == 0 ) {
			textureId = region.textureId;
		} else if ( region.textureId != textureId ) {
			flush();
			textureId = region.textureId;
		}

		// grow buffers
		if ( quadCount == capacity - 1 ) { grow(); }

		// first triangle ------

		// bottom-left
		vertices[ vertexIndex++ ] = x4;
		vertices[ vertexIndex++ ] = y4;

		// bottom-right
		vertices[ vertexIndex++ ] = x3;
		vertices[ vertexIndex++ ] = y3;

		// top-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y1;

		// second triangle -----

		// top-left
		vertices[ vertexIndex++ ] = x1;
		vertices[ vertexIndex++ ] = y1;

		// top-right
		vertices[ vertexIndex++ ] = x2;
		vertices[ vertexIndex++ ] = y2;

		// bottom-right
		vertices[ vertexIndex++ ] = x3;
		vertices[ vertexIndex++ ] = y3;

		// texture coordinates

		// first vertex
		colors[ colorIndex++ ] = region.texU0;
		colors[ colorIndex++ ] = region.texV0;

		// second vertex
		colors[ colorIndex++ ] = region.texU1;
		colors[ colorIndex++ ] = region.texV1;

		// third vertex
		colors[ colorIndex++ ] = region.texU2;
		colors[ colorIndex++ ] = region.texV2;

		// fourth vertex
		colors[ colorIndex++ ] = region.texU3;
		colors[ colorIndex++ ] = region.texV3;

		// fifth vertex
		colors[ colorIndex++ ] = region.texU4;
		colors[ colorIndex++ ] = region.texV4;

		// sixth vertex
		colors[ colorIndex++ ] = region.texU5;
		colors[ colorIndex++ ] = region.texV5;

		quadCount++;
	}

	/**
	 * With no pending quads this still issues a zero-vertex draw and counts it.
	 */
	void flush() {

		upload();

		// GL
		shader.useProgram();
		
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );

		// enable our vertex vertices coordinates
		GLES20.glVertexAttribPointer(shader.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(shader.getPositionLocation());

		// enable texturing vertices coordinates
		GLES20.glVertexAttribPointer(shader.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 0, colorBuffer);
		GLES20.glEnableVertexAttribArray(shader.getTexCoordLocation());

		// draw
		int count = quadCount * 6;
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);

		drawCalls++;
		totalSprites += quadCount;
		totalVertices += count;
		
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

		reset();
	}

	/**
	 * Leaves both buffers positioned at zero, ready for the pointers set in flush.
	 */
	private void upload() {
		vertexBuffer.put( vertices, 0, vertexIndex );
		colorBuffer.put( colors, 0, colorIndex );
		( (Buffer) vertexBuffer ).position( 0 );
		( (Buffer) colorBuffer ).position( 0 );
	}

	/** Resets the buffer cursors and flags. */
	void reset() {
		// Only the cursors are cleared; the arrays are overwritten by later quads.
		vertexIndex = 0;
		colorIndex = 0;
		quadCount = 0;
	}

	/** Returns true when there is a pending batch to draw. */
	boolean hasPending() {
		return quadCount > 0;
	}

	/**
	 * Pending quads are drawn with the old alpha before the new value is sent, since alpha applies
	 * to a whole draw call.
	 */
	void setAlpha( int alpha ) {
		if ( alpha != this.alpha ) {
			this.alpha = alpha;
			if ( hasPending() ) {
				flush();
			}
			shader.useProgram();
			shader.setAlpha( alpha );
		}
	}
}
