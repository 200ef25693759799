/*
 * Copies the first tris*3 x,y pairs into its own array, so pointArray must hold at least tris*6
 * ints, and sizeBytes reports 8 bytes per vertex.
 */
package unnamed;

public class TriangleMesh {
    public int coords[];
    public int triangleCount,  vertexCount;

    public TriangleMesh(int tris, int pointArray[]) {
        triangleCount = tris;
        vertexCount = tris * 3;
        coords = new int[vertexCount * 2];
        System.arraycopy(pointArray, 0, coords, 0, vertexCount * 2);
    }

    int sizeBytes() {
        return 16 + vertexCount * 2 * 4;
    }
}
