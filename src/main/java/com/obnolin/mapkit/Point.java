package com.obnolin.mapkit;

/**
 * A point in view (screen pixel) coordinates. The fields are public and mutable.
 */
public class Point {

    public int x;

    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
