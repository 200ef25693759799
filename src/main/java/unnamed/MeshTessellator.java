/*
 * Emits the inside faces of a half-edge mesh to a TessContext. emitMesh clears every face's
 * visited flag, then for each unvisited inside face lets emitFace choose the heaviest run of
 * adjacent unvisited inside faces. The chosen run goes to its emitter, which marks those faces
 * visited. Faces that join no longer run are chained on ctx.pendingFaces and sent together by
 * emitContour at the end. The search routines borrow the visited flag and the stackNext link, and
 * clear the flag before returning.
 */
package unnamed;

class MeshTessellator {
    private static final SimpleEmitter simpleEmitter = new SimpleEmitter();
    private static final ChainEmitter chainEmitter = new ChainEmitter();
    private static final FinalEmitter finalEmitter = new FinalEmitter();

    private MeshTessellator() {
    }

    public static void emitMesh(TessContext ctx, Mesh mesh) {
        ctx.pendingFaces = null;
        for (Face f = mesh.faces.next; f != mesh.faces; f = f.next) {
            f.visited = false;
        }
        for (Face f = mesh.faces.next; f != mesh.faces; f = f.next) {
            if (f.inside && !f.visited) {
                emitFace(ctx, f);
                assert f.visited;
            }
        }
        // Leftover single faces deferred by FinalEmitter go out here as one primitive.
        if (ctx.pendingFaces != null) {
            emitContour(ctx, ctx.pendingFaces);
            ctx.pendingFaces = null;
        }
    }

    /**
     * The default candidate is f alone, weight 1, deferred to FinalEmitter. Another candidate
     * replaces it only when strictly heavier, and on equal weight the earlier one is kept. With
     * useEdgeFlags every face is deferred, since only emitContour sets edge flags.
     */
    static void emitFace(TessContext ctx, Face f) {
        HalfEdge edge = f.edge;
        Candidate s = new Candidate();
        Candidate evalCand = new Candidate();
        s.weight = 1;
        s.vertex = edge;
        s.emitter = finalEmitter;
        if (!ctx.useEdgeFlags) {
            evalCand = findSweepCandidate(edge);
            if (evalCand.weight <= s.weight) {
                evalCand = s;
            }
            Candidate t = findSweepCandidate(edge.prev);
            if (t.weight > evalCand.weight) {
                evalCand = t;
            }
            Candidate u = findSweepCandidate(edge.next.sym);
            if (u.weight > evalCand.weight) {
                evalCand = u;
            }
            Candidate evalCand1 = findBestCandidate(edge);
            if (evalCand1.weight > evalCand.weight) {
                evalCand = evalCand1;
            }
            Candidate t2 = findBestCandidate(edge.prev);
            if (t2.weight > evalCand.weight) {
                evalCand = t2;
            }
            Candidate t3 = findBestCandidate(edge.next.sym);
            if (t3.weight > evalCand.weight) {
                evalCand = t3;
            }
        } else {
            evalCand = s;
        }
        evalCand.emitter.emit(ctx, evalCand.vertex, evalCand.weight);
    }

    /**
     * Counts the run found by stepping next from edge, then extends it backwards through sym.prev,
     * leaving vertex at the run's far end. Faces are marked visited while counting, so a closed
     * ring stops the walk. Example: if edge.face and the two faces reached by next qualify but
     * edge.sym.face does not, weight is 3 and vertex is edge.
     */
    static Candidate findSweepCandidate(HalfEdge edge) {
        Candidate s = new Candidate(0L, null, simpleEmitter);
        Face pendingFaces = null;
        for (HalfEdge a = edge; !isDone(a.face); a = a.next) {
            pendingFaces = pushVisited(a.face, pendingFaces);
            ++s.weight;
        }
        while (!isDone(edge.sym.face)) {
            pendingFaces = pushVisited(edge.sym.face, pendingFaces);
            ++s.weight;
            edge = edge.sym.prev;
        }
        s.vertex = edge;
        // Unmarking keeps a search from changing which faces emitMesh treats as emitted.
        clearVisited(pendingFaces);
        return s;
    }

    private static boolean isDone(Face face) {
        return !face.inside || face.visited;
    }

    private static Face pushVisited(Face face,
                                  Face pendingFaces) {
        face.stackNext = pendingFaces;
        face.visited = true;
        return face;
    }

    private static void clearVisited(Face pendingFaces) {
        for (; pendingFaces != null; pendingFaces = pendingFaces.stackNext) {
            pendingFaces.visited = false;
        }
    }

    private static boolean isEven(long n) {
        return (1L & n) == 0L;
    }

    /**
     * Walks left of edge alternating prev.sym and next, and right alternating sym.prev and
     * sym.next.sym, counting faces in weightLeft and weightRight. The start follows parity: an
     * even left count starts at a.sym, else an even right count starts at b, else one face is
     * dropped and it starts at b.next. Example: left 3 and right 1 give weight 3 from b.next.
     */
    static Candidate findBestCandidate(HalfEdge edge) {
        long weightLeft = 0, weightRight = 0;
        Candidate s = new Candidate(0, null, chainEmitter);

        Face pendingFaces = null;
        HalfEdge a = edge;
        while (true) {
            while (!isDone(a.face)) {
                pendingFaces = pushVisited(a.face, pendingFaces);
                ++weightLeft;
                a = a.prev.sym;
                if (isDone(a.face)) {
                    break;
                }
                pendingFaces = pushVisited(a.face, pendingFaces);
                ++weightLeft;
                a = a.next;
            }

            break;
        }
        HalfEdge b = edge;
        while (true) {
            while (!isDone(b.sym.face)) {
                pendingFaces = pushVisited(b.sym.face, pendingFaces);
                ++weightRight;
                b = b.sym.prev;
                if (isDone(b.sym.face)) {
                    break;
                }
                pendingFaces = pushVisited(b.sym.face, pendingFaces);
                ++weightRight;
                b = b.sym.next.sym;
            }
            break;
        }

        s.weight = weightLeft + weightRight;
        if (isEven(weightLeft)) {
            s.vertex = a.sym;
        } else if (isEven(weightRight)) {
            s.vertex = b;
        } else {
            --s.weight;
            s.vertex = b.next;
        }

        clearVisited(pendingFaces);
        return s;
    }

    /**
     * Sends every face on the stackNext chain as one primitive, listing each face's origins by
     * walking prev. With edge flags, edges whose opposite face is outside get true.
     * currentEdgeFlag starts at -1, so the first edge always sets a flag and later calls happen
     * only on change.
     */
    static void emitContour(TessContext ctx, Face faces) {
        int currentEdgeFlag = -1;
        ctx.beginPrimitive(4);
        for (; faces != null; faces = faces.stackNext) {
            HalfEdge edge = faces.edge;
            do {
                if (ctx.useEdgeFlags) {
                    int edgeFlag = !edge.sym.face.inside ? 1 : 0;
                    if (currentEdgeFlag != edgeFlag) {
                        ctx.setEdgeFlag(edgeFlag != 0);
                        currentEdgeFlag = edgeFlag;
                    }
                }
                ctx.vertex(edge.origin.data);
                edge = edge.prev;
            } while (edge != faces.edge);
        }
        ctx.endPrimitive();
    }

    /**
     * Each inside face becomes its own primitive of its boundary origins; visited flags are
     * neither read nor changed.
     */
    public static void emitAllContours(TessContext ctx, Mesh mesh) {
        for (Face f = mesh.faces.next; f != mesh.faces; f = f.next) {
            if (f.inside) {
                ctx.beginPrimitive(2);
                HalfEdge e = f.edge;
                do {
                    ctx.vertex(e.origin.data);
                    e = e.prev;
                } while (e != f.edge);
                ctx.endPrimitive();
            }
        }
    }

    /**
     * Takes the cross products of triangles (v0, v[c-1], v[c]) for c from 2; v[1] is always read,
     * so at least two vertices are needed. Without check, n is zeroed and each product is added or
     * subtracted to agree with the running sum. With check, n is fixed and the result is 1 if all
     * nonzero products point along n, -1 if all point against it, 2 once both occur, and 0 if all
     * are zero.
     */
    static int accumulateNormal(TessContext ctx, double[] n,
                               boolean check) {
        Vec3Holder[] v = ctx.vertices;
        int vn = ctx.vertexCount;
        double[] tn = new double[3];
        double rotDir;
        int a;
        int b;
        int c;
        int retSign = 0;
        if (!check) {
            n[0] = n[1] = n[2] = 0.0;
        }
        a = 0;
        b = 1;
        c = 2;
        double vda0 = v[b].components[0] - v[a].components[0];
        double vda1 = v[b].components[1] - v[a].components[1];
        double vda2 = v[b].components[2] - v[a].components[2];

        while (c < vn) {
            double vdb0 = v[c].components[0] - v[a].components[0];
            double vdb1 = v[c].components[1] - v[a].components[1];
            double vdb2 = v[c].components[2] - v[a].components[2];

            tn[0] = vda1 * vdb2 - vda2 * vdb1;
            tn[1] = vda2 * vdb0 - vda0 * vdb2;
            tn[2] = vda0 * vdb1 - vda1 * vdb0;

            vda0 = vdb0;
            vda1 = vdb1;
            vda2 = vdb2;

            rotDir = tn[0] * n[0] + tn[1] * n[1] + tn[2] * n[2];
            if (!check) {
                if (rotDir >= 0.0) {
                    n[0] += tn[0];
                    n[1] += tn[1];
                    n[2] += tn[2];
                } else {
                    n[0] -= tn[0];
                    n[1] -= tn[1];
                    n[2] -= tn[2];
                }
            } else {
                if (rotDir != 0.0) {
                    if (rotDir > 0.0) {
                        if (retSign >= 0) {
                            retSign = 1;
                        } else {
                            retSign = 2;
                            break;
                        }
                    } else if (retSign <= 0) {
                        retSign = -1;
                    } else {
                        retSign = 2;
                        break;
                    }
                }
            }
            c++;
        }

        return retSign;
    }

    /**
     * Fewer than three vertices give true. Otherwise ctx.normal is copied, or a normal is computed
     * into the copy when it is all zeros, and the result is true only when the check pass returns
     * 0.
     */
    public static boolean hasConsistentNormal(TessContext ctx) {
        boolean positive = true;
        Vec3Holder[] v = ctx.vertices;
        int vn = ctx.vertexCount;
        double[] n = new double[3];
        int sign;
        if (ctx.vertexCount < 3) {
            return true;
        }
        n[0] = ctx.normal[0];
        n[1] = ctx.normal[1];
        n[2] = ctx.normal[2];
        if (n[0] == 0.0 && n[1] == 0.0 && n[2] == 0.0) {
            accumulateNormal(ctx, n, false);
        }
        sign = accumulateNormal(ctx, n, true);
        if (sign == 2) {
            positive = false;
        } else if (sign != 0) {
            positive = false;
        }
        return positive;
    }

    /**
     * w is the weight of the chosen candidate; the run emitters assert they mark exactly w faces,
     * and FinalEmitter asserts that w is 1.
     */
    private interface Emitter {
        void emit(TessContext ctx, HalfEdge edge, long w);
    }

    /**
     * Uses the same step pattern as findBestCandidate's left walk: edge's two endpoints, then one
     * vertex per face, alternating prev.sym and next, marking each face visited.
     */
    private static class ChainEmitter implements Emitter {
        @Override
        public void emit(TessContext ctx, HalfEdge edge,
                                                 long w) {
            ctx.beginPrimitive(5);
            ctx.vertex(edge.origin.data);
            ctx.vertex(edge.sym.origin.data);
            while (!isDone(edge.face)) {
                edge.face.visited = true;
                --w;
                HalfEdge u = edge.prev.sym;
                ctx.vertex(u.origin.data);
                if (isDone(u.face)) {
                    break;
                }
                u.face.visited = true;
                --w;
                edge = u.next;
                ctx.vertex(edge.sym.origin.data);
            }
            assert w == 0L;
            ctx.endPrimitive();
        }
    }

    /**
     * Uses the same next step as findSweepCandidate's first walk: edge's two endpoints, then one
     * vertex per face, marking each face visited.
     */
    private static class SimpleEmitter implements Emitter {
        @Override
        public void emit(TessContext ctx, HalfEdge edge, long w) {
            ctx.beginPrimitive(6);
            ctx.vertex(edge.origin.data);
            ctx.vertex(edge.sym.origin.data);
            while (!isDone(edge.face)) {
                edge.face.visited = true;
                --w;
                edge = edge.next;
                ctx.vertex(edge.sym.origin.data);
            }
            assert w == 0L;
            ctx.endPrimitive();
        }
    }

    // Defers a single face to the list emitted later by emitContour
    private static class FinalEmitter implements Emitter {
        @Override
        public void emit(TessContext ctx, HalfEdge edge, long w) {
            assert w == 1L;
            ctx.pendingFaces = pushVisited(edge.face, ctx.pendingFaces);
        }
    }

    /**
     * weight counts the faces a run covers, and vertex is the edge its emitter starts from.
     */
    private static class Candidate {
        long weight;
        HalfEdge vertex;
        Emitter emitter;

        public Candidate() {
        }

        public Candidate(long weight, HalfEdge vertex,
                         Emitter emitter) {
            this.weight = weight;
            this.vertex = vertex;
            this.emitter = emitter;
        }
    }
}
