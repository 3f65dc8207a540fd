// Stand-in for the jPCT engine's Loader (com.threed.jpct), which no registry serves. It reads the
// vertex lists of a 3DS file.
package com.threed.jpct;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Loader {
  private static final int MAIN = 0x4D4D, EDITOR = 0x3D3D, OBJECT = 0x4000, MESH = 0x4100,
      VERTICES = 0x4110;

  private Loader() {}

  /**
   * @return one Object3D per object that has a mesh, its vertices multiplied by scale
   */
  public static Object3D[] load3DS(InputStream in, float scale) throws IOException {
    ByteBuffer data = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
    List<Object3D> objects = new ArrayList<Object3D>();
    readChunks(data, 0, data.limit(), scale, objects);
    return objects.toArray(new Object3D[0]);
  }

  /** Each chunk is a u16 id and a u32 length that counts its six header bytes too. */
  private static void readChunks(ByteBuffer data, int start, int end, float scale,
                                 List<Object3D> objects) {
    for (int pos = start, length; pos + 6 <= end; pos += length) {
      int id = data.getShort(pos) & 0xFFFF;
      length = data.getInt(pos + 2);
      if (length < 6) return;
      int body = pos + 6, next = Math.min(end, pos + length);
      switch (id) {
        case MAIN:
        case EDITOR:
        case MESH:
          readChunks(data, body, next, scale, objects);
          break;
        case OBJECT:
          // the object's name, zero terminated, comes before its chunks
          while (body < next && data.get(body) != 0) body++;
          readChunks(data, body + 1, next, scale, objects);
          break;
        case VERTICES:
          float[] vertices = new float[(data.getShort(body) & 0xFFFF) * 3];
          for (int i = 0; i < vertices.length; i++) vertices[i] = data.getFloat(body + 2 + i * 4) * scale;
          objects.add(new Object3D(new Mesh(vertices)));
          break;
        default:
      }
    }
  }
}
