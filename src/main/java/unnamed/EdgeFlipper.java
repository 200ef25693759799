package unnamed;

/**
 * Edits of the half-edge mesh: connect splits a face with a new edge, deleteEdge removes an edge.
 */
class EdgeFlipper {
    /** The edge that walks its left face to e. */
    private static HalfEdge before(HalfEdge e) {
        HalfEdge x = e;
        while (x.prev != e) x = x.prev;
        return x;
    }

    /**
     * Connects the end of a to the origin of b, which share a face, and splits that face in two.
     * Returns the new edge, whose left face is the new one (holding a and b).
     */
    static HalfEdge connect(HalfEdge a, HalfEdge b) {
        HalfEdge e = new HalfEdge(), es = new HalfEdge();
        e.sym = es;
        es.sym = e;
        e.origin = a.sym.origin;
        es.origin = b.origin;
        HalfEdge aNext = a.prev, bPrev = before(b);
        a.prev = e;
        e.prev = b;
        bPrev.prev = es;
        es.prev = aNext;
        aNext.next = e;
        e.next = a.sym;
        b.next = es;
        es.next = bPrev.sym;

        Face old = a.face, f = new Face();
        f.inside = old.inside;
        f.edge = e;
        f.next = old.next;
        old.next = f;
        old.edge = es;
        es.face = old;
        HalfEdge x = e;
        do {
            x.face = f;
            x = x.prev;
        } while (x != e);

        HalfEdge listed = a.nextInMesh != null ? a : a.sym;
        e.nextInMesh = listed.nextInMesh;
        listed.nextInMesh = e;
        return e;
    }

    /**
     * Removes edge e. Two faces either side become one; a face on both sides is split in two.
     */
    static boolean deleteEdge(HalfEdge e) {
        HalfEdge es = e.sym;
        HalfEdge ePrev = before(e), sPrev = before(es), eNext = e.prev, sNext = es.prev;
        if (eNext == es || sNext == e) {
            return false;
        }
        Face f = e.face, g = es.face;
        ePrev.prev = sNext;
        sPrev.prev = eNext;
        sNext.next = ePrev.sym;
        eNext.next = sPrev.sym;
        f.edge = ePrev;
        if (f != g) {
            for (HalfEdge x = sNext; x.face != f; x = x.prev) x.face = f;
            Face p = f;
            while (p.next != g) p = p.next;
            p.next = g.next;
        } else {
            Face n = new Face();
            n.inside = f.inside;
            n.edge = eNext;
            n.next = f.next;
            f.next = n;
            HalfEdge x = eNext;
            do {
                x.face = n;
                x = x.prev;
            } while (x != eNext);
        }
        HalfEdge listed = e.nextInMesh != null ? e : es;
        HalfEdge p = listed;
        while (p.nextInMesh != listed) p = p.nextInMesh;
        p.nextInMesh = listed.nextInMesh;
        return true;
    }
}
