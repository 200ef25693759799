package unnamed;

/**
 * A face of the tessellation mesh, on the mesh's circular face list. inside tells whether it lies
 * in the polygon; stackNext and visited serve MeshTessellator while it emits.
 */
class Face {
    Face next, stackNext;
    HalfEdge edge;
    boolean inside, visited;
}
