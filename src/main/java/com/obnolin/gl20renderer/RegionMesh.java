package com.obnolin.gl20renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A specialized rendering list for drawing populations of points.
 */
class RegionMesh extends GL20RenderingList {

	/** Coordinates of multiple regions used. */
	FloatBuffer uvBuffer;

	/** Regions */
	GLGlyphTexture[] regions;

	/** Total count of xy coordinates. */
	int count;

	/** Region names used. */
	private String[] names;

	/** Initializes the region mesh.
	 * @param pointX	x-coordinates for each point
	 * @param pointY	y-coordinates for each point
	 * @param count		number of points
	 * @param names		include one name for each point */
	RegionMesh(float[] pointX, float[] pointY, int count, String[] names ) {
		super( pointX, pointY, count * 1 );
		this.count = count;
		this.names = names;
	}

	/**
	 * Looks up one region per name and stores four floats per point for the shader's texture
	 * coordinate attribute.
	 */
	void loadRegions( GL20Renderer renderer ) {
		// load regions
		regions = new GLGlyphTexture[ count ];
		// Iterates names but fills an array of size count, so names.length must not exceed count.
		// Slots past names.length stay null.
		for ( int i = 0; i < names.length; i++ ) {
			regions[ i ] = ( GLGlyphTexture ) renderer.loadItem( names[ i ] );
		}

		// allocate memory for uv buffer
		ByteBuffer cbb = ByteBuffer.allocateDirect( count * 2 * 2 * 4 );
		cbb.order( ByteOrder.nativeOrder() );
		uvBuffer = cbb.asFloatBuffer();
		( (Buffer) uvBuffer ).position( 0 );

		// initialize uv buffer
		for ( int ci = 0; ci < regions.length; ci++ ) {

			// grab fields
			float u1 = regions[ ci ] != null ? regions[ ci ].texU2 : 0;
			// A null region writes four zeros instead of failing.
			float v1 = regions[ ci ] != null ? regions[ ci ].texV2 : 0;
			float u2 = regions[ ci ] != null ? regions[ ci ].texU5 : 0;
			float v2 = regions[ ci ] != null ? regions[ ci ].texV5 : 0;

			// Order is u1, v2, u2, v1. The position is left at the end, and the renderer rewinds
			// before drawing.
			uvBuffer.put( u1 );
			uvBuffer.put( v2 );
			uvBuffer.put( u2 );
			uvBuffer.put( v1 );
		}
	}
}
