// Stand-in for the jPCT engine's FrameBuffer (com.threed.jpct), which no registry serves. It only
// keeps its size; nothing is rendered.
package com.threed.jpct;

public class FrameBuffer {
  private final int width, height;

  public FrameBuffer(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getOutputHeight() {
    return height;
  }
}
