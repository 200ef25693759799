/*
 * Draws a TriangleList in one solid colour with ColorProgram, multiplying projection by view on
 * every call. The matrix arrays are kept by reference, so changes the owner makes to them apply on
 * the next draw.
 */
package com.obnolin.gl20renderer;

import android.opengl.Matrix;

import unnamed.ColorProgram;

class ListRenderer {
	private float[] mvpMatrix = new float[16];
	private float[] viewMatrix;
	private float[] projectionMatrix;
	private ColorProgram commandBuffer;
	
	ListRenderer(float[] viewMatrix, float[] projectionMatrix) {
		this.viewMatrix = viewMatrix;
		this.projectionMatrix = projectionMatrix;
		commandBuffer = new ColorProgram();
	}

	void draw(TriangleList list, int color) {
		commandBuffer.use();
		commandBuffer.setColor(color);
		commandBuffer.setZScale(list.getOpacity());

		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

		commandBuffer.setMvpMatrix(mvpMatrix);

		commandBuffer.draw(list.triangleCount, list.componentCount, list.bufferId);
	}
}
