package unnamed;

/**
 * A half-edge mesh. faces and edges are the heads of the circular face and edge lists.
 */
class Mesh {
    final Face faces = new Face();
    final HalfEdge edges = new HalfEdge();

    Mesh() {
        faces.next = faces;
        edges.nextInMesh = edges;
    }

    void addFace(Face f) {
        f.next = faces.next;
        faces.next = f;
    }

    void addEdge(HalfEdge e) {
        e.nextInMesh = edges.nextInMesh;
        edges.nextInMesh = e;
    }
}
