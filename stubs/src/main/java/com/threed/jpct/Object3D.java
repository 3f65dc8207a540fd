// Stand-in for the jPCT engine's Object3D (com.threed.jpct), which no registry serves. It keeps a
// mesh and a rotation; nothing is rendered.
package com.threed.jpct;

/**
 * A mesh with a rotation matrix.
 */
public class Object3D {
  private final Mesh mesh;
  private Matrix rotation = new Matrix();

  Object3D(Mesh mesh) {
    this.mesh = mesh;
  }

  /** Adds a rotation about the X axis to the rotation matrix. */
  public void rotateX(float angle) {
    float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
    Matrix r = new Matrix();
    r.setDump(new float[] { 1, 0, 0, 0, 0, cos, sin, 0, 0, -sin, cos, 0, 0, 0, 0, 1 });
    rotation.multiply(r);
  }

  /** Applies the rotation matrix to the mesh's vertices. */
  public void rotateMesh() {
    for (int i = 0; i < mesh.vertices.length; i += 3) rotation.rotate(mesh.vertices, i);
  }

  public void setRotationMatrix(Matrix rotation) {
    this.rotation = rotation;
  }

  public Mesh getMesh() {
    return mesh;
  }

  /** There is no renderer to build for. */
  public void build() {}

  /** There is no renderer to texture for. */
  public void setTexture(String texture) {}
}
