// Stand-in for the jPCT engine's FrameBuffer (com.threed.jpct), which no registry serves. It only
// keeps its height; nothing is rendered.
package com.threed.jpct;

public class FrameBuffer {
  private final int height;

  public FrameBuffer(int width, int height) {
    this.height = height;
  }

  public int getOutputHeight() {
    return height;
  }
}
