/*
 * Pairs a pixel offset with a point, which the constructor leaves null.
 */
package com.obnolin.mapkit;

public class OffsetPoint {
	 public Point point;
	 public int offsetX, offsetY;
	public OffsetPoint(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
}
