/*
 * Binds dialog button events to result callbacks held in public fields. Each register call records
 * the event once in a local list, then looks up the field the event names by reflection, reads the
 * callback from a dialog instance or from a class's static field, and hands the pair to the
 * DialogManager singleton. Reflection failures are logged under one tag and swallowed, so that
 * registration just never reaches DialogManager.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class DialogEventBinder
  implements ConfirmationRegistry
{
  private ArrayList<DialogButtonEvent> boundEvents = new ArrayList<DialogButtonEvent>();

  @Override
  public final void register(Object dialog, DialogButtonEvent buttonEvent)
  {
    // The event is recorded before the reflective lookup, so it stays in boundEvents even when the
    // lookup below fails.
    if (!isBound(buttonEvent)) {
      this.boundEvents.add(buttonEvent);
    }
    try
    {
      Class<? extends Object> c = dialog.getClass();
      // getField finds public fields only, including inherited ones; a non-public field ends in
      // NoSuchFieldException.
      Field f = c.getField(buttonEvent.getFieldName());
      f.setAccessible(true);
      ResultCallback resultCallback = (ResultCallback)f.get(dialog);
      DialogManager.getInstance().register(resultCallback, buttonEvent);
    } catch (IllegalArgumentException e) {
      Logging.error("TVDialogUtils", "addDialogEvent(): IllegalArgumentException during Reflection");
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      Logging.error("TVDialogUtils", "addDialogEvent(): IllegalAccessException during Reflection");
    } catch (NoSuchFieldException e) {
      Logging.error("TVDialogUtils", "addDialogEvent(): NoSuchFieldException during Reflection");
    }
  }

  @Override
  public final void register(Class<?> dialog, DialogButtonEvent buttonEvent)
  {
    if (!isBound(buttonEvent)) {
      this.boundEvents.add(buttonEvent);
    }
    try
    {
      Class<?> c = dialog;
      Field f = c.getField(buttonEvent.getFieldName());
      f.setAccessible(true);
      // get(null) reads a static field, so the named field must be static on the given class.
      ResultCallback resultCallback = (ResultCallback)f.get(null);
      DialogManager.getInstance().register(resultCallback, buttonEvent);
    } catch (IllegalArgumentException e) {
      Logging.error("TVDialogUtils", "addDialogEvent(): IllegalArgumentException during Reflection");
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      Logging.error("TVDialogUtils", "addDialogEvent(): IllegalAccessException during Reflection");
    } catch (NoSuchFieldException e) {
      Logging.error("TVDialogUtils", "addDialogEvent(): NoSuchFieldException during Reflection");
    }
  }

  /**
   * Linear scan using equals, so duplicates are judged by DialogButtonEvent equality, not
   * identity.
   */
  private final boolean isBound(DialogButtonEvent event)
  {
    for (DialogButtonEvent dialogButtonEvent : this.boundEvents) {
      if (dialogButtonEvent.equals(event))
        return true;
    }
    return false;
  }
}
