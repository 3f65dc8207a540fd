// Stand-in for the jPCT engine's KeyMapper (com.threed.jpct.util), which no registry serves.
package com.threed.jpct.util;

import java.awt.event.KeyEvent;

import org.lwjgl.input.Keyboard;

/**
 * Turns LWJGL's keyboard events into KeyStates with AWT key codes.
 */
public class KeyMapper {

  /** @return the next key event, KeyState.NONE when none waits */
  public KeyState poll() {
    if (!Keyboard.next()) return KeyState.NONE;
    return new KeyState(toAwt(Keyboard.getKeyName(Keyboard.getEventKey())), Keyboard.getEventKeyState());
  }

  /** VK_A to VK_Z and VK_0 to VK_9 equal the characters of LWJGL's key names. */
  private static int toAwt(String name) {
    if ("SPACE".equals(name)) return KeyEvent.VK_SPACE;
    if (name != null && name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) return name.charAt(0);
    return KeyEvent.VK_UNDEFINED;
  }
}
