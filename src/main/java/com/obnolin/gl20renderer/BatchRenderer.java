/*
 * Draws a whole RegionMesh of points in one GL_POINTS call, texturing every point from the texture
 * of the mesh's first non-null region. Each draw builds projection × model into a reused matrix,
 * pushes it to the shared point shader, and updates the texture-size uniform only when the size
 * changes. Positions come from the mesh's GL buffer object and texture coordinates from its
 * client-side float buffer. Alpha and viewport are cached so the shader is only touched on a
 * change. Static counters total draw calls, points and vertices across all instances.
 */
package com.obnolin.gl20renderer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;

import unnamed.PointShader;

/**
 * Planar image batch renderer.
 */
class BatchRenderer {

	/**
	 * Class-wide statistics, never reset here: each draw adds one call plus the mesh's point
	 * count.
	 */
	private static int drawCalls;
	private static int totalSprites;
	private static int totalVertices;

	// individual objects use the same shader but their data changes
	private PointShader shader;
	private float[] modelMatrix;
	private float[] projectionMatrix;
	private float[] combinedMatrix = new float[ 16 ];
	/**
	 * Zero until set, so the first setAlpha(255) and the first setViewport with nonzero sizes
	 * always reach the shader.
	 */
	private int viewportWidth, viewportHeight, alpha;

	BatchRenderer( float[] modelMatrix, float[] projectionMatrix ) {		// initialize the batch on construction
		this.modelMatrix = modelMatrix;
		this.projectionMatrix = projectionMatrix;
		shader = new PointShader();
		shader.useProgram();
		setAlpha( 255 );
	}

	void setAlpha( int alpha ) {
		if ( alpha != this.alpha ) {
			this.alpha = alpha;
			shader.useProgram();
			shader.setAlpha( alpha );
		}
	}

	void setViewport( int viewportWidth, int viewportHeight ) {
		if ( this.viewportWidth != viewportWidth || this.viewportHeight != viewportHeight ) {
			this.viewportWidth = viewportWidth;
			this.viewportHeight = viewportHeight;
			shader.useProgram();
			shader.setTextureSize( viewportWidth, viewportHeight );
		}
	}

	/**
	 * An empty regions array or one holding only nulls returns before any GL state changes.
	 */
	void draw( RegionMesh mesh ) {

		GLGlyphTexture texture = null;
		for ( int ri = 0; ri < mesh.regions.length; ri++ ) {
			texture = mesh.regions[ ri ];
			if ( texture != null ) {
				break;
			}
		}
		if ( texture == null ) {
			return;
		}


		int pointCount = mesh.count;

		// apply transforms
		Matrix.multiplyMM( combinedMatrix, 0, projectionMatrix, 0, modelMatrix, 0 );
		// combinedMatrix now holds projection × model, so model transforms apply to points first.
		shader.useProgram();
		shader.setMatrix( combinedMatrix );

		// pass the texture dimensions to the shader
		setViewport( texture.getTextureWidth(), texture.getTextureHeight() );

		// bind the packed texture
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId );

		// bind the coordinates buffer with data already loaded from Java
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, mesh.bufferId );
		GLES20.glEnableVertexAttribArray( shader.getPositionLocation() );
		GLES20.glVertexAttribPointer( shader.getPositionLocation(), 2, GLES20.GL_FLOAT, false, 0, 0 );
		// Unbinding the array buffer before the next pointer call makes that call read from
		// uvBuffer in client memory rather than from an offset into mesh.bufferId.
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );

		// bind the texture coordinates buffer
		( (Buffer) mesh.uvBuffer ).position( 0 );
		GLES20.glEnableVertexAttribArray( shader.getTexCoordsLocation() );
		// Four floats per point, matching the u1, v2, u2, v1 layout that RegionMesh writes.
		GLES20.glVertexAttribPointer( shader.getTexCoordsLocation(), 4, GLES20.GL_FLOAT, false, 0, mesh.uvBuffer);

		// draw
		int drawCount = pointCount * 1;
		// One vertex per point, so 500 points give 500 vertices.
		GLES20.glDrawArrays( GLES20.GL_POINTS, 0, drawCount );

		drawCalls++;
		totalSprites += pointCount;
		totalVertices += drawCount;

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0 );
	}

}
