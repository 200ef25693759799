package unnamed;

class MeshValidator {
    /**
     * The face needs at least three edges. e and em are moved to extremes under Geometry.isLess,
     * then both sides are swept, splitting off triangles through EdgeFlipper.connect. Any failed
     * connect returns false.
     */
    static boolean tessellateMonoRegion(Face face) {
        HalfEdge e0 = face.edge;
        HalfEdge e;
        HalfEdge em;

        assert e0.prev != e0 && e0.prev.prev != e0;

        e = e0;
        while (Geometry.isLess(e.sym.origin, e.origin)) {
            e = e.next.sym;
        }
        while (Geometry.isLess(e.origin, e.sym.origin)) {
            e = e.prev;
        }
        em = e.next.sym;

        while (e.prev != em) {
            if (Geometry.isLess(e.sym.origin, em.origin)) {
                while (em.prev != e && (Geometry.isCollapsed(em.prev) || 0 >= Geometry.orientation(em.origin, em.sym.origin, em.prev.sym.origin))) {
                    HalfEdge t = EdgeFlipper.connect(em.prev, em);
                    if (t == null) {
                        return false;
                    }
                    em = t.sym;
                }
                em = em.next.sym;
            } else {
                while (em.prev != e && (Geometry.isReflex(e.next.sym) || 0 <= Geometry.orientation(e.sym.origin, e.origin, e.next.sym.origin))) {
                    HalfEdge t = EdgeFlipper.connect(e, e.next.sym);
                    if (t == null) {
                        return false;
                    }
                    e = t.sym;
                }
                e = e.prev;
            }
        }

        assert em.prev != e;
        while (em.prev.prev != e) {
            HalfEdge t = EdgeFlipper.connect(em.prev, em);
            if (t == null) {
                return false;
            }
            em = t.sym;
        }

        return true;
    }

    public static boolean tessellateInterior(Mesh mesh) {
        // The next face is read first, since tessellateMonoRegion changes the mesh by adding faces.
        for (Face f = mesh.faces.next; f != mesh.faces; ) {
            Face fn = f.next;
            if (f.inside && !tessellateMonoRegion(f)) {
                return false;
            }
            f = fn;
        }
        return true;
    }

    /**
     * An edge between inside and outside gets +weight when its own face is inside and -weight
     * otherwise. Other edges get 0, or with keepOnlyBoundary go through deleteEdge, where a
     * failure ends with false.
     */
    public static boolean assignEdgeWeights(Mesh mesh, int
            weight, boolean keepOnlyBoundary) {
        HalfEdge next;
        for (HalfEdge e = mesh.edges.nextInMesh; e != mesh.edges; e = next) {
            // Taken before deleteEdge may change e.
            next = e.nextInMesh;
            if (e.sym.face.inside != e.face.inside) {
                e.weight = e.face.inside ? weight : -weight;
            } else {
                if (!keepOnlyBoundary) {
                    e.weight = 0;
                } else {
                    if (!EdgeFlipper.deleteEdge(e)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
