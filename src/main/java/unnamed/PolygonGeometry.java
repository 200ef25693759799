/*
 * Holds a polygon as rings of screen coordinates, together with derived bounds and a triangle
 * mesh. translate and scale reproject every ring and then rebuild the mesh, so after either call
 * the mesh matches the rings. computeBounds refreshes bounds only when called.
 */
package unnamed;

/**
 * Polygon area made of rings, with its bounds and triangle mesh.
 */
public class PolygonGeometry {
	public TriangleMesh mesh;
	public int ringCount;
	public Ring[] rings;
	public Rect2 bounds;

	/**
	 * ringCount starts equal to the array length, and the ring slots stay null until the caller
	 * fills them.
	 */
	public PolygonGeometry(int ringSize) {
		this.ringCount = ringSize;			
		rings = new Ring[ringSize];
		bounds = new Rect2(0, 0, 0, 0);
	}

	/**
	 * Computes the outmost dimensions of the polygon area
	 */
	public void computeBounds() {
		// With no ring points, bounds stay inverted: left is Integer.MAX_VALUE and right is
		// Integer.MIN_VALUE.
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;								
		int ringSize;
		Ring ring;			

		for (int k = 0; k < ringCount; k++) {
			ring = rings[k];
			ringSize = ring.ringSize;			

			for (int j = 0; j < ringSize; j++) {
				minX = Math.min(ring.screenX[j], minX);
				minY = Math.min(ring.screenY[j], minY);					
				maxX = Math.max(ring.screenX[j], maxX);
				maxY = Math.max(ring.screenY[j], maxY);					
			}
		}			

		bounds.left = minX;
		bounds.top = minY;
		bounds.right = maxX;
		bounds.bottom = maxY;
	}

	public void translate(int deltaX, int deltaY, int zoomScale) {			
		for (int i = 0; i < ringCount; i++) {
			rings[i].projectAccumulated(deltaX, deltaY, zoomScale);
		}
		
		rebuildMesh();
	}

	public void scale(int deltaX, int deltaY, int zoomScale) {		
		for (int i = 0; i < ringCount; i++) {
			rings[i].projectDeltas(deltaX, deltaY, zoomScale);
		}
		
		rebuildMesh();
	}

	public void rebuildMesh() {
		mesh = Tessellator.getInstance().tessellate(this);
	}
	
	public int estimateSize() {
		// 4 per ring plus 48 fixed; e.g. two rings give 56 before ring and mesh sizes are added.
		int size = ringCount * 4 + 48;
		
		for (int r = 0; r < ringCount; r++) {
			size += rings[r].getMemorySize();
		}
		
		if (mesh != null)
			size += mesh.sizeBytes();
		
		return size;
	}

	public int pointCount() {
		int result = 0;
		
		for (int r = 0; r < ringCount; r++) {
			result += rings[r].pointCount;
		}
		
		return result;
	}
}
