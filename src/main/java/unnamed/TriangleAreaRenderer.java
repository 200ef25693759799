/*
 * Draws raised areas as flat triangles. collectPolygons queues each area whose bounds the
 * viewpoint may intersect, keyed by the projected screen y of its bounds centre. drawTriangles
 * sorts the queue by that key, draws the side walls of all queued areas, and then draws their
 * tops, so each top paints over every wall. clear empties the queue and is run before collecting
 * for a new frame. The coordinate arrays and the single Triangle are scratch space, overwritten
 * for each area.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Triangle;

class TriangleAreaRenderer {
	/**
	 * Number of queued entries; polygons, polygonIndex and sortKey are parallel arrays that are
	 * valid up to this count.
	 */
	private int count;

	/** Polygon coordinates in 2d */
	private int xs[], ys[];

	/** Wall point coordinates in 2d */
	private int[] baseXs, baseYs, topXs, topYs;

	/** Temporary coordinate transformation results */
	private int[] tempCoords = new int[3];

	/**
	 * Starting length of the six coordinate arrays.
	 */
	private int capacity = 100;

	/** Polygons to render */
	private AreaLayer[] polygons = new AreaLayer[10];

	/** Polygon indices to sort and render */
	private int[] polygonIndex = new int[10];

	/** Depth of each polygon to render */
	private int[] sortKey = new int[10]; 

	private Triangle tempVertex;

	/**
	 * Constructs a new TriangleAreaRenderer.
	 */
	TriangleAreaRenderer() {
		xs = new int[capacity];
		ys = new int[capacity];
		baseXs = new int[capacity];
		baseYs = new int[capacity];
		topXs = new int[capacity];
		topYs = new int[capacity];

		tempVertex = new Triangle(0, 0, 0, 0, 0, 0);
	}

	private void addPolygon(AreaLayer polygon, int index, int key) {
		// Grows all three parallel arrays by 10 when they are full, keeping their lengths equal.
		growPolygons();
		polygons[count] = polygon;
		polygonIndex[count] = index;
		sortKey[count] = key;
		count++;
	}

	private void growPolygons() {
		if (count >= polygons.length) {
			polygonIndex = ArrayUtils.expandInts(polygonIndex, 10);
			sortKey = ArrayUtils.expandInts(sortKey, 10);
			AreaLayer[] newPolygons = new AreaLayer[polygons.length + 10];
			System.arraycopy(polygons, 0, newPolygons, 0, polygons.length);
			polygons = newPolygons;
		}
	}

	private void ensureCapacity(int vertexCount) {
		// diff is vertexCount + 3 minus the current length; e.g. 150 vertices against 100 slots
		// gives 53.
		if (xs.length <= vertexCount) {
			LogFacade.log("Expanding triangle 3d coordinate arrays");
			
			int diff = vertexCount + 3 - xs.length;

			xs = ArrayUtils.expandInts(xs, diff);
			ys = ArrayUtils.expandInts(xs, diff);
			baseXs = ArrayUtils.expandInts(xs, diff);
			baseYs = ArrayUtils.expandInts(xs, diff);
			topXs = ArrayUtils.expandInts(xs, diff);
			topYs = ArrayUtils.expandInts(xs, diff);
		}
	}

	void collectPolygons(Viewpoint viewpoint, AreaLayer polygons) {
		int areaCount = polygons.areaCount;

		for (int i = 0; i < areaCount; i++) {
			// Each area is queued as the layer plus its area index, so one layer can appear many
			// times in the queue.
			if (viewpoint.mayIntersect(polygons.areas[i].bounds)) {
				addPolygon(polygons, i, centerDepth(viewpoint, polygons.areas[i].bounds));
			}
		}
	}

	private int centerDepth(Viewpoint viewpoint, Rect2 bounds) {
		// Midpoint of the bounds; e.g. left 100 and right 300 give 200.
		long centerX = (bounds.left + bounds.right) >> 1; 
		long centerY = (bounds.top + bounds.bottom) >> 1;		

		// Note: we do not translate Z location!
		centerX -= viewpoint.getXLocation();
		centerY -= viewpoint.getYLocation();

		// The key is the projected y of the centre, computed without the area height.
		viewpoint.translateAbsoluteCoordinates((int) centerX, (int) centerY, tempCoords);
		return tempCoords[1]; // get top coordinate
	}

	void drawTriangles(GraphicsContext gc, Viewpoint viewpoint) {
		// With an empty queue nothing is drawn, and clipping is left as it was.
		if (count < 1) {
			return;
		}
		
		gc.setClipEnabled(true);
		
		// Sort polygons by depth
		sortByDepth();

		// First pass draws the walls
		for (int i = 0; i < count; i++) {
			// All walls are drawn before any top, so tops cover walls of areas that sort both
			// earlier and later.
			drawAreaWalls(gc, viewpoint, polygons[i], polygonIndex[i]);
		}

		// Second pass draws the top triangles
		for (int i = 0; i < count; i++) {
			drawAreaTop(gc, viewpoint, polygons[i], polygonIndex[i]);
		}
	}

	private void sortByDepth() {
		// Insertion sort by depth
		for (int i = 0; i < count; i++) {
			int j = i;

			// Strict less-than keeps equal keys in queue order, and swapEntries moves all three
			// arrays together, so each key stays with its area.
			while (j > 0 && sortKey[j] < sortKey[j - 1]) {
				swapEntries(j, j - 1);
				j--;
			}
		}
	}

	private void swapEntries(int j, int k) {
		AreaLayer tmpPolygon = polygons[j];
		polygons[j] = polygons[k];
		polygons[k] = tmpPolygon;

		int tmpPolygonIndex = polygonIndex[j];
		polygonIndex[j] = polygonIndex[k];
		polygonIndex[k] = tmpPolygonIndex;

		int tmpSortKey = sortKey[j];
		sortKey[j] = sortKey[k];
		sortKey[k] = tmpSortKey;
	}

	void clear() {
		count = 0;
	}

	private void drawAreaTop(GraphicsContext gc, Viewpoint viewpoint, AreaLayer areaLayer, int areaIndex) {
		Style style = areaLayer.getStyle(viewpoint);

		tempVertex.color = style.realAreaColor;
		tempVertex.softEdge = style.areaSmoothEdge;
		int areaHeight = style.realAreaHeight;

		PolygonGeometry area = areaLayer.areas[areaIndex];
		TriangleMesh mesh = area.mesh;

		// A queued area must have a mesh here, because mesh is read directly.
		int vertexCount = mesh.vertexCount;
		int triangleCount = mesh.triangleCount;

		ensureCapacity(vertexCount);

		// Translate each vertex
		int[] coords = mesh.coords;
		int i = 0;
		int j = 1;

		for (int y = 0; y < vertexCount; y++) {
			viewpoint.translateAbsolute3DCoordinates(coords[i], coords[j], areaHeight, tempCoords);
			xs[y] = tempCoords[0];
			ys[y] = tempCoords[1];
			i += 2;
			j += 2;
		}

		// Vertices are taken in consecutive triples with no index list, so triangle t uses
		// vertices 3t to 3t+2.
		i = 0;
		j = 0;

		// For each triangle...
		for (int t = 0; t < triangleCount; t++) {			
			tempVertex.x0 = xs[i++];
			tempVertex.y0 = ys[j++];
			tempVertex.x1 = xs[i++];
			tempVertex.y1 = ys[j++];
			tempVertex.x2 = xs[i++];
			tempVertex.y2 = ys[j++];
			gc.drawShape(tempVertex);
		}		
	}

	private void drawAreaWalls(GraphicsContext gc, Viewpoint viewpoint, AreaLayer areaLayer, int areaIndex) {
		Style style = areaLayer.getStyle(viewpoint);
		
		gc.setClipEnabled(true);
		tempVertex.softEdge = style.areaSmoothEdge;
		// Walls use the wall colour; drawAreaTop later sets the top colour on the same Triangle.
		tempVertex.color = style.realAreaWallColor;
		int areaHeight = style.realAreaHeight;
		int baseCount;
		int topCount;
		PolygonGeometry polygon = areaLayer.areas[areaIndex];
		Ring[] rings = polygon.rings;
		int ringCount = polygon.ringCount;

		for (int i = 0; i < ringCount; i++) {
			Ring ring = rings[i];

			// Bottom ring
			ensureCapacity(ring.pointCount);
			baseCount = projectRing(baseXs, baseYs, ring, 0, viewpoint);

			// A ring with fewer than four stored points yields 0 and gets no walls.
			if (baseCount >= 3) {
				// Top ring
				topCount = projectRing(topXs, topYs, ring, areaHeight, viewpoint);

				// n projected points include the closing copy and so bound n - 1 edges; e.g. a
				// square stored as five points gives 4 walls.
				if (topCount >= 3) {
					// One wall per ring edge
					int wallCount = Math.min(baseCount, topCount) - 1;			

					// Wall quads from bottom coordinates
					drawWallQuads(gc, baseXs, baseYs, topXs, topYs, wallCount);
				}
			}
		}
	}

	private void drawWallQuads(GraphicsContext gc, int[] baseXs, int[] baseYs, int[] topXs, int[] topYs, int wallCount) {
		// Divide wall into 2d quads
		for (int j = 0; j < wallCount; j++) {
			int x0 = baseXs[j];
			int y0 = baseYs[j];
			int x1 = baseXs[j + 1];
			int y1 = baseYs[j + 1];
			int x2 = topXs[j];
			int y2 = topYs[j];				

			// Walls whose base-to-top triangle winds clockwise on screen are skipped.
			if (!isClockwise(x0, y0, x1, y1, x2, y2)) {
				int x3 = topXs[j + 1];
				int y3 = topYs[j + 1];

				// Draw quad as two triangles
				tempVertex.x0 = x0;
				tempVertex.y0 = y0;
				tempVertex.x1 = x1;
				tempVertex.y1 = y1;
				tempVertex.x2 = x2;
				tempVertex.y2 = y2;
				gc.drawShape(tempVertex);
				
				// Only corner 0 changes, so the second triangle is top j+1, base j+1 and top j,
				// and it shares the edge from base j+1 to top j.
				tempVertex.x0 = x3;
				tempVertex.y0 = y3;
				gc.drawShape(tempVertex);
			}			
		}
	}

	/**
	 * Translates the points of a ring at the given height into screen
	 * coordinates and closes the ring with its first point.
	 * 
	 * @return number of points written, 0 if the ring is too small
	 */
	private int projectRing(int[] xs, int[] ys, Ring ring, int height, Viewpoint viewpoint) {		
		int size = ring.ringSize;
		int count = 0;

		if (size < 4) {
			LogFacade.log("Triangles from polygon (3D) does not contain at least three lines");
		} else {
			// The stored last point is skipped and the first projected point is copied in its
			// place, so the outline closes exactly; e.g. ringSize 5 gives 4 projections and
			// returns 5.
			int[] coords = ring.screenX;
			int[] sys = ring.screenY;

			// Create polygon shape
			for (int i = 0, k = 0; i < size - 1; i++) {				
				viewpoint.translateAbsolute3DCoordinates(coords[i], sys[i], height, tempCoords);

				int x = tempCoords[0];
				int y = tempCoords[1];

				xs[k] = x;
				ys[k] = y;
				k++;
				count++;
			}

			// The last point in a polygon is always the first.
			xs[count] = xs[0];
			ys[count] = ys[0];
			count++;
		}

		return count; 			
	}

	private boolean isClockwise(int p1x, int p1y, int p2x, int p2y, int q2x, int q2y) {
		// Sign of the 2D cross product of p1-p2 and p1-q2; e.g. p1 (0,0), p2 (1,0) and q2 (0,1)
		// give (-1)(-1) - 0 = 1, which is not clockwise.
		return (p1x - p2x) * (p1y - q2y) - (p1y - p2y) * (p1x - q2x) < 0;
	}
}
