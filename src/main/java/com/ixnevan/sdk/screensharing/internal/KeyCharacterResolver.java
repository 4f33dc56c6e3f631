package com.ixnevan.sdk.screensharing.internal;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

/**
 * Finds the key events that type one Unicode character on the virtual keyboard.
 */
final class KeyCharacterResolver
{
  private KeyCharacterResolver()
  {
  }

  /**
   * Returns null when the virtual keyboard has no keys for the character.
   */
  static KeyEvent[] getKeyEvents(int unicodeChar)
  {
    KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    return map.getEvents(Character.toChars(unicodeChar));
  }
}
