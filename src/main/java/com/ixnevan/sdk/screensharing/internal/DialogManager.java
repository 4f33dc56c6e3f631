package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands out dialog ids and calls the ResultCallback registered for a dialog's button when it is
 * pressed.
 */
public class DialogManager
{
  private static DialogManager instance;

  private final Map<DialogButtonEvent, ResultCallback> callbacks = new HashMap<DialogButtonEvent, ResultCallback>();
  private int lastDialogId = 0;

  private DialogManager()
  {
  }

  public static synchronized DialogManager getInstance()
  {
    if (instance == null)
      instance = new DialogManager();
    return instance;
  }

  public synchronized int createDialogId()
  {
    return ++lastDialogId;
  }

  public synchronized void register(ResultCallback callback, DialogButtonEvent event)
  {
    callbacks.put(event, callback);
  }

  public void handleButtonResult(DialogButtonEvent event, Dialog dialog)
  {
    ResultCallback callback;
    synchronized (this)
    {
      callback = callbacks.get(event);
    }
    if (callback != null)
      callback.onResult(dialog);
    else
      Logging.warning("DialogManager", "no callback for button of dialog " + event.getDialogId());
  }

  public synchronized void removeDialog(int dialogId)
  {
    Iterator<DialogButtonEvent> it = callbacks.keySet().iterator();
    while (it.hasNext())
    {
      if (it.next().getDialogId() == dialogId)
        it.remove();
    }
  }
}
