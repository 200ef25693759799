/*
 * Draws the areas of one layer as flat filled triangles. drawAreas reads the layer's style once
 * for colour and soft edge, then passes each area to drawPolygon. drawPolygon skips areas whose
 * bounds the viewpoint rules out, projects every mesh vertex to the screen and draws the vertices
 * in consecutive triples. The Triangle and the coordinate arrays are reused, and each call
 * overwrites them.
 */
package unnamed;

import fim.inMAP.Style;
import fim.inMAP.Viewpoint;
import fim.rendering.GraphicsContext;
import fim.rendering.Triangle;

public class AreaRenderer2 {
	private int[] screenCoords;
	private Triangle polyVertex;
	private int[] xs;
	private int[] ys;

	public AreaRenderer2() {
		screenCoords = new int[3];
		polyVertex = new Triangle(0, 0, 0, 0, 0, 0);
		xs = new int[256];
		ys = new int[256];
	}

	void drawAreas(AreaLayer areaLayer, GraphicsContext gc, Viewpoint viewpoint) {
		Style style = areaLayer.getStyle(viewpoint);
		
		gc.setClipEnabled(true);

		int color = style.realAreaColor;
		polyVertex.softEdge = style.areaSmoothEdge;

		int areaCount = areaLayer.areaCount;

		for (int i = 0; i < areaCount; i++) {
			// Draw polygon
			drawPolygon(areaLayer.areas[i], gc, viewpoint, color);
		}
	}

	public void drawPolygon(PolygonGeometry area, GraphicsContext gc, Viewpoint viewpoint, int color) {
		Rect2 bounds = area.bounds;
		
		if (viewpoint.mayIntersect(bounds)) {
			polyVertex.color = color;
			TriangleMesh mesh = area.mesh;
			
			if (mesh != null) {		
				// Draw the triangles of the mesh
				int vertexCount = mesh.vertexCount;
				int triangleCount = mesh.triangleCount;
	
				// The arrays grow only when vertexCount reaches their length; e.g. 300 vertices
				// against 256 slots gives arrays of 303.
				if (xs.length <= vertexCount) {
					xs = new int[vertexCount + 3];
					ys = new int[vertexCount + 3];
				}
	
				// Translate each vertex
				int[] coords = mesh.coords;
				int i = 0;
				int j = 1;
	
				for (int y = 0; y < vertexCount; y++) {
					viewpoint.translateAbsoluteCoordinates(coords[i], coords[j], screenCoords);
					xs[y] = screenCoords[0];
					ys[y] = screenCoords[1];
					i += 2;
					j += 2;
				}
	
				// There is no index list, so triangle t uses vertices 3t, 3t+1 and 3t+2.
				i = 0;
				j = 0;
	
				// For each triangle...
				for (int t = 0; t < triangleCount; t++) {
					polyVertex.x0 = xs[i++];
					polyVertex.y0 = ys[j++];
					polyVertex.x1 = xs[i++];
					polyVertex.y1 = ys[j++];
					polyVertex.x2 = xs[i++];
					polyVertex.y2 = ys[j++];
					gc.drawShape(polyVertex);
				}
			}
		}
	}
}
