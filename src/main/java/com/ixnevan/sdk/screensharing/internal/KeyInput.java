package com.ixnevan.sdk.screensharing.internal;

import android.view.KeyEvent;

/**
 * A non-character key sent by the supporter as a Windows virtual-key code, with the Android key
 * code it is injected as. Unknown keys have key code 0 and are not injected.
 */
public enum KeyInput
{
  Unknown(0, KeyEvent.KEYCODE_UNKNOWN),
  Back(0x08, KeyEvent.KEYCODE_DEL),
  Tab(0x09, KeyEvent.KEYCODE_TAB),
  Return(0x0D, KeyEvent.KEYCODE_ENTER),
  Escape(0x1B, KeyEvent.KEYCODE_ESCAPE),
  Space(0x20, KeyEvent.KEYCODE_SPACE),
  PageUp(0x21, KeyEvent.KEYCODE_PAGE_UP),
  PageDown(0x22, KeyEvent.KEYCODE_PAGE_DOWN),
  End(0x23, KeyEvent.KEYCODE_MOVE_END),
  Home(0x24, KeyEvent.KEYCODE_MOVE_HOME),
  Left(0x25, KeyEvent.KEYCODE_DPAD_LEFT),
  Up(0x26, KeyEvent.KEYCODE_DPAD_UP),
  Right(0x27, KeyEvent.KEYCODE_DPAD_RIGHT),
  Down(0x28, KeyEvent.KEYCODE_DPAD_DOWN),
  Insert(0x2D, KeyEvent.KEYCODE_INSERT),
  Delete(0x2E, KeyEvent.KEYCODE_FORWARD_DEL);

  private final int virtualKey;
  private final int keyCode;

  KeyInput(int virtualKey, int keyCode)
  {
    this.virtualKey = virtualKey;
    this.keyCode = keyCode;
  }

  public int getKeyCode()
  {
    return keyCode;
  }

  public static KeyInput fromVirtualKey(int virtualKey)
  {
    for (KeyInput key : values())
    {
      if (key.virtualKey == virtualKey)
        return key;
    }
    return Unknown;
  }
}
