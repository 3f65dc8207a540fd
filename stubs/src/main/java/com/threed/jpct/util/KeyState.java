// Stand-in for the jPCT engine's KeyState (com.threed.jpct.util), which no registry serves.
package com.threed.jpct.util;

/**
 * A key event: an AWT key code and whether the key went down.
 */
public class KeyState {
  /** Returned when no key event waits. */
  public static final KeyState NONE = new KeyState(java.awt.event.KeyEvent.VK_UNDEFINED, false);

  private final int keyCode;
  private final boolean state;

  KeyState(int keyCode, boolean state) {
    this.keyCode = keyCode;
    this.state = state;
  }

  public int getKeyCode() {
    return keyCode;
  }

  /** @return true for a press, false for a release */
  public boolean getState() {
    return state;
  }
}
