package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.algorithm.RayCrossingCounter;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;

/**
 * The polygon tessellator behind Tessellator, driven like the GLU one: beginPolygon, setNormal,
 * beginContour / addVertex / endContour per contour, endPolygon. Callbacks are
 * registered with setCallback under the GLU ids 100100 (begin), 100101 (vertex), 100102 (end),
 * 100103 (error), 100104 (edge flag) and 100105 (combine).
 *
 * The contours are filled under the odd winding rule: a contour inside an odd number of others is
 * a hole. The polygons are triangulated by JTS (the contours lie in the x, y plane), the triangles
 * become the inside faces of a half-edge mesh, and MeshTessellator hands them on as primitives.
 */
class TessContext implements RenderSink {
    Face pendingFaces;
    boolean useEdgeFlags;
    Vec3Holder[] vertices = new Vec3Holder[64];
    int vertexCount;
    double[] normal = new double[3];

    private ElementHandler beginHandler, vertexHandler, endHandler, errorHandler, flagHandler, combineHandler;
    private final List<List<MeshVertex>> contours = new ArrayList<List<MeshVertex>>();
    private List<MeshVertex> contour;
    private int nextId;

    static RenderSink create() {
        return new TessContext();
    }

    private TessContext() {
        ElementHandler none = new NullElementHandler();
        beginHandler = vertexHandler = endHandler = errorHandler = flagHandler = combineHandler = none;
    }

    @Override
    public void setCallback(int id, ElementHandler handler) {
        ElementHandler h = handler != null ? handler : new NullElementHandler();
        switch (id) {
        case 100100: beginHandler = h; break;
        case 100101: vertexHandler = h; break;
        case 100102: endHandler = h; break;
        case 100103: errorHandler = h; break;
        case 100104: flagHandler = h; useEdgeFlags = handler != null; break;
        case 100105: combineHandler = h; break;
        }
    }

    @Override
    public void setNormal(double x, double y, double z) {
        normal[0] = x;
        normal[1] = y;
        normal[2] = z;
    }

    @Override
    public void beginPolygon(Object polygonData) {
        contours.clear();
        contour = null;
        vertexCount = 0;
        nextId = 0;
    }

    @Override
    public void beginContour() {
        contour = new ArrayList<MeshVertex>();
        contours.add(contour);
    }

    @Override
    public void addVertex(double[] coords, int offset, Object data) {
        if (contour == null) {
            errorHandler.error(100152);
            return;
        }
        contour.add(new MeshVertex(coords[offset], coords[offset + 1], data, nextId++));
        if (vertexCount == vertices.length) {
            vertices = java.util.Arrays.copyOf(vertices, vertexCount * 2);
        }
        Vec3Holder v = new Vec3Holder();
        v.components[0] = coords[offset];
        v.components[1] = coords[offset + 1];
        v.components[2] = coords[offset + 2];
        v.tag = data;
        vertices[vertexCount++] = v;
    }

    @Override
    public void endContour() {
        contour = null;
    }

    @Override
    public void endPolygon() {
        // A single contour whose vertices are all in line covers nothing.
        if (contours.size() == 1 && MeshTessellator.hasConsistentNormal(this)) {
            return;
        }
        Mesh mesh = buildMesh();
        if (mesh != null && MeshValidator.tessellateInterior(mesh)) {
            MeshTessellator.emitMesh(this, mesh);
        }
    }

    void beginPrimitive(int type) {
        beginHandler.begin(type);
    }

    void setEdgeFlag(boolean flag) {
        flagHandler.edgeFlag(flag);
    }

    void vertex(Object data) {
        vertexHandler.vertex(data);
    }

    void endPrimitive() {
        endHandler.end();
    }

    /** Triangulates the contours and makes the triangles the inside faces of a mesh. */
    private Mesh buildMesh() {
        GeometryFactory factory = new GeometryFactory();
        Map<Coordinate, MeshVertex> byPosition = new HashMap<Coordinate, MeshVertex>();
        List<Coordinate[]> rings = new ArrayList<Coordinate[]>();
        for (List<MeshVertex> c : contours) {
            Coordinate[] pts = new Coordinate[c.size() + 1];
            for (int i = 0; i < c.size(); i++) {
                MeshVertex v = c.get(i);
                pts[i] = new Coordinate(v.s, v.t);
                if (!byPosition.containsKey(pts[i])) byPosition.put(pts[i], v);
            }
            if (c.isEmpty()) continue;
            pts[c.size()] = pts[0];
            pts = CoordinateArrays.removeRepeatedPoints(pts);
            if (pts.length >= 4) rings.add(pts);
        }

        // Odd winding: the depth of a ring is the number of rings around it.
        int n = rings.size();
        int[] depth = new int[n];
        boolean[][] inside = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                if (i != j && isInside(rings.get(i), rings.get(j))) {
                    inside[i][j] = true;
                    depth[i]++;
                }
            }
        }
        List<Coordinate[]> triangles = new ArrayList<Coordinate[]>();
        try {
            for (int i = 0; i < n; i++) {
                if (depth[i] % 2 != 0) continue;
                List<LinearRing> holes = new ArrayList<LinearRing>();
                for (int j = 0; j < n; j++) {
                    if (inside[j][i] && depth[j] == depth[i] + 1) holes.add(factory.createLinearRing(rings.get(j)));
                }
                Polygon polygon = factory.createPolygon(factory.createLinearRing(rings.get(i)), holes.toArray(new LinearRing[0]));
                // Crossing edges are split where they cross, keeping every part of the polygon.
                org.locationtech.jts.geom.Geometry result = PolygonTriangulator.triangulate(
                        polygon.isValid() ? polygon : GeometryFixer.fix(polygon));
                for (int k = 0; k < result.getNumGeometries(); k++) {
                    triangles.add(((Polygon) result.getGeometryN(k)).getExteriorRing().getCoordinates());
                }
            }
        } catch (RuntimeException e) {
            errorHandler.error(100158);
            return null;
        }

        Mesh mesh = new Mesh();
        List<HalfEdge> all = new ArrayList<HalfEdge>();
        Map<Long, HalfEdge> open = new HashMap<Long, HalfEdge>();
        for (Coordinate[] tri : triangles) {
            MeshVertex[] v = new MeshVertex[3];
            for (int k = 0; k < 3; k++) v[k] = vertexAt(tri[k], byPosition);
            if (area(v) < 0) {
                MeshVertex t = v[1];
                v[1] = v[2];
                v[2] = t;
            }
            Face f = new Face();
            f.inside = true;
            mesh.addFace(f);
            HalfEdge[] e = new HalfEdge[3];
            for (int k = 0; k < 3; k++) {
                e[k] = new HalfEdge();
                e[k].origin = v[k];
                e[k].face = f;
                all.add(e[k]);
            }
            f.edge = e[0];
            for (int k = 0; k < 3; k++) {
                e[k].prev = e[(k + 1) % 3];
                MeshVertex to = v[(k + 1) % 3];
                HalfEdge twin = open.remove(key(to, v[k]));
                if (twin != null) {
                    e[k].sym = twin;
                    twin.sym = e[k];
                } else {
                    open.put(key(v[k], to), e[k]);
                    mesh.addEdge(e[k]);
                }
            }
        }
        // The halves along the outline border the outside faces.
        Map<MeshVertex, HalfEdge> outlineFrom = new HashMap<MeshVertex, HalfEdge>();
        List<HalfEdge> outline = new ArrayList<HalfEdge>();
        for (HalfEdge h : open.values()) {
            HalfEdge s = new HalfEdge();
            s.origin = h.prev.origin;
            s.sym = h;
            h.sym = s;
            outlineFrom.put(s.origin, s);
            outline.add(s);
            all.add(s);
        }
        for (HalfEdge s : outline) s.prev = outlineFrom.get(s.sym.origin);
        for (HalfEdge s : outline) {
            if (s.face != null) continue;
            Face f = new Face();
            f.edge = s;
            mesh.addFace(f);
            HalfEdge x = s;
            do {
                x.face = f;
                x = x.prev;
            } while (x != null && x != s && x.face == null);
        }
        for (HalfEdge x : all) {
            if (x.prev != null) x.prev.next = x.sym;
        }
        return mesh;
    }

    private static long key(MeshVertex a, MeshVertex b) {
        return ((long) a.id << 32) | (b.id & 0xFFFFFFFFL);
    }

    private MeshVertex vertexAt(Coordinate c, Map<Coordinate, MeshVertex> byPosition) {
        MeshVertex v = byPosition.get(c);
        if (v == null) {
            // A point the triangulation made, where edges cross: the combine callback gives its data.
            Object[] out = new Object[1];
            combineHandler.combine(new double[] { c.x, c.y, 0 }, new Object[4], new float[4], out);
            if (out[0] == null) errorHandler.error(100156);
            v = new MeshVertex(c.x, c.y, out[0], nextId++);
            byPosition.put(c, v);
        }
        return v;
    }

    /** Whether ring a lies inside ring b, judged at a vertex of a that is not on b. */
    private static boolean isInside(Coordinate[] a, Coordinate[] b) {
        for (Coordinate p : a) {
            int location = RayCrossingCounter.locatePointInRing(p, b);
            if (location != Location.BOUNDARY) return location == Location.INTERIOR;
        }
        return false;
    }

    /** Twice the signed area of a triangle, positive when counter-clockwise. */
    private static double area(MeshVertex[] v) {
        return (v[1].s - v[0].s) * (v[2].t - v[0].t) - (v[2].s - v[0].s) * (v[1].t - v[0].t);
    }
}
