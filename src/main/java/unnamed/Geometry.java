package unnamed;

/**
 * Predicates on mesh vertices, ordered by s, then t.
 */
class Geometry {
    /** u comes before v, or they are equal. */
    static boolean isLess(MeshVertex u, MeshVertex v) {
        return u.s < v.s || (u.s == v.s && u.t <= v.t);
    }

    /** Positive when v lies left of (above) the line from u to w, negative when right, else 0. */
    static double orientation(MeshVertex u, MeshVertex v, MeshVertex w) {
        return (w.s - u.s) * (v.t - u.t) - (w.t - u.t) * (v.s - u.s);
    }

    /** The edge runs backwards, its end not after its origin. */
    static boolean isCollapsed(HalfEdge e) {
        return isLess(e.sym.origin, e.origin);
    }

    /** The edge runs forwards, its origin not after its end. */
    static boolean isReflex(HalfEdge e) {
        return isLess(e.origin, e.sym.origin);
    }
}
