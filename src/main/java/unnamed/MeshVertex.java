package unnamed;

/**
 * A vertex of the tessellation mesh: its position in the plane of the polygon (s, t) and the
 * caller's data, which the vertex callback hands back.
 */
class MeshVertex {
    double s, t;
    /** The caller's vertex data. */
    Object data;
    int id;

    MeshVertex(double s, double t, Object data, int id) {
        this.s = s;
        this.t = t;
        this.data = data;
        this.id = id;
    }
}
