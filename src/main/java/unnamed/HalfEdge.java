package unnamed;

/**
 * One direction of a mesh edge. next turns counter-clockwise around the origin (Onext), prev
 * walks the left face counter-clockwise (Lnext), sym is the opposite half. Each edge has one half
 * on the mesh's edge list, linked through nextInMesh.
 */
class HalfEdge {
    HalfEdge next, prev, sym, nextInMesh;
    Face face;
    MeshVertex origin;
    int weight;
}
