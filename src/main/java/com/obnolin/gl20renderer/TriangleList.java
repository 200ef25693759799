/*
 * A GL20RenderingList whose vertices come three per triangle; for example, 2 triangles read 6
 * entries of each array. ListRenderer passes triangleCount to its draw call.
 */
package com.obnolin.gl20renderer;

public class TriangleList extends GL20RenderingList {

	public int triangleCount;
	
	public TriangleList(float[] xTriples, float[] yTriples, int triangleCount) {
		super(xTriples, yTriples, triangleCount * 3);
		this.triangleCount = triangleCount;
	}

	public TriangleList(float[] xTriples, float[] yTriples, float[] zTriples, int triangleCount){
		super(xTriples, yTriples, zTriples, triangleCount * 3);
		this.triangleCount = triangleCount;
	}

}
