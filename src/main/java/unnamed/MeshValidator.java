package unnamed;

class MeshValidator {
    /**
     * The face needs at least three edges. e and em are moved to extremes under Geometry.isLess,
     * then both sides are swept, flipping edges through EdgeFlipper.flip. Any failed flip returns
     * false.
     */
    static boolean isValidFace(Face face) {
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
                    HalfEdge t = EdgeFlipper.flip(em.prev, em);
                    if (t == null) {
                        return false;
                    }
                    em = t.sym;
                }
                em = em.next.sym;
            } else {
                while (em.prev != e && (Geometry.isReflex(e.next.sym) || 0 <= Geometry.orientation(e.sym.origin, e.origin, e.next.sym.origin))) {
                    HalfEdge t = EdgeFlipper.flip(e, e.next.sym);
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
            HalfEdge t = EdgeFlipper.flip(em.prev, em);
            if (t == null) {
                return false;
            }
            em = t.sym;
        }

        return true;
    }

    public static boolean isValidMesh(Mesh mesh) {
        // The next face is read before the check, since isValidFace changes the mesh by flipping.
        for (Face f = mesh.faces.next; f != mesh.faces; ) {
            Face fn = f.next;
            if (f.inside && !isValidFace(f)) {
                return false;
            }
            f = fn;
        }
        return true;
    }

    /**
     * An edge between inside and outside gets +height when its own face is inside and -height
     * otherwise. Other edges get 0, or with performCsg go through tryFlip, where a failure ends
     * with false.
     */
    public static boolean assignEdgeHeights(Mesh mesh, int
            height, boolean performCsg) {
        HalfEdge next;
        for (HalfEdge e = mesh.edges.nextInMesh; e != mesh.edges; e = next) {
            // Taken before tryFlip may change e.
            next = e.nextInMesh;
            if (e.sym.face.inside != e.face.inside) {
                e.weight = e.face.inside ? height : -height;
            } else {
                if (!performCsg) {
                    e.weight = 0;
                } else {
                    if (!EdgeFlipper.tryFlip(e)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }
}
