// Stand-in for the jPCT engine's Mesh (com.threed.jpct), which no registry serves.
package com.threed.jpct;

/**
 * The vertices of an Object3D, as x, y, z triples.
 */
public class Mesh {
  float[] vertices;

  Mesh(float[] vertices) {
    this.vertices = vertices;
  }

  /** Vertices are kept in an array of their exact size already, so there is nothing to free. */
  public void compress() {}

  /** @return {minX, maxX, minY, maxY, minZ, maxZ} */
  public float[] getBoundingBox() {
    float[] box = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
                    Float.MAX_VALUE, -Float.MAX_VALUE };
    for (int i = 0; i < vertices.length; i++) {
      int axis = i % 3;
      box[axis * 2] = Math.min(box[axis * 2], vertices[i]);
      box[axis * 2 + 1] = Math.max(box[axis * 2 + 1], vertices[i]);
    }
    return box;
  }
}
