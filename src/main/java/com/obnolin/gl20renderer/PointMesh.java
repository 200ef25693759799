/*
 * Rendering list that keeps pc and passes twice it to the superclass.
 */
package com.obnolin.gl20renderer;

public class PointMesh extends GL20RenderingList {
    public int pointCount;

    public PointMesh(float[] v, float[] t, int pc) {
        super(v, t, pc * 2);
        this.pointCount = pc;
    }
}
