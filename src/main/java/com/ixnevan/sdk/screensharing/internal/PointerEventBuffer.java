package com.ixnevan.sdk.screensharing.internal;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pointers of the current touch sequence and builds MotionEvents that carry all of them,
 * as the platform does for multi-touch. Actions are MotionEvent codes (DOWN, UP, MOVE, CANCEL,
 * HOVER_MOVE); the DOWN or UP of one pointer while others stay down becomes POINTER_DOWN or
 * POINTER_UP. An action that does not fit the sequence gives null.
 */
class PointerEventBuffer
{
  private final List<MotionEvent.PointerProperties> pointers = new ArrayList<MotionEvent.PointerProperties>();
  private final List<MotionEvent.PointerCoords> coords = new ArrayList<MotionEvent.PointerCoords>();
  private long downTime = 0;

  /**
   * Ends a running sequence and starts a new one with the given action.
   */
  List<MotionEvent> buildMoveEvents(int pointerId, int action, int x, int y)
  {
    List<MotionEvent> events = flush();
    events.add(buildEvent(pointerId, action, x, y));
    return events;
  }

  MotionEvent buildEvent(int pointerId, int action, int x, int y)
  {
    return build(pointerId, action, x, y, SystemClock.uptimeMillis());
  }

  /**
   * timeDelta counts from the start of the running sequence, or from now if none runs.
   */
  MotionEvent buildEventAt(int pointerId, int action, int x, int y, long timeDelta)
  {
    long start = pointers.isEmpty() ? SystemClock.uptimeMillis() : downTime;
    return build(pointerId, action, x, y, start + timeDelta);
  }

  /**
   * One CANCEL for the pointers still down, or no event when none is.
   */
  List<MotionEvent> flush()
  {
    List<MotionEvent> events = new ArrayList<MotionEvent>();
    if (!pointers.isEmpty())
    {
      events.add(obtain(MotionEvent.ACTION_CANCEL, SystemClock.uptimeMillis()));
      pointers.clear();
      coords.clear();
    }
    return events;
  }

  private MotionEvent build(int pointerId, int action, int x, int y, long eventTime)
  {
    int index = indexOf(pointerId);
    MotionEvent event = null;
    switch (action)
    {
      case MotionEvent.ACTION_DOWN:
        if (index < 0)
        {
          if (pointers.isEmpty())
            downTime = eventTime;
          MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
          properties.id = pointerId;
          properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
          pointers.add(properties);
          coords.add(new MotionEvent.PointerCoords());
          index = pointers.size() - 1;
          setCoords(index, x, y);
          event = obtain(index == 0 ? MotionEvent.ACTION_DOWN
              : MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), eventTime);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (index >= 0)
        {
          setCoords(index, x, y);
          event = obtain(MotionEvent.ACTION_MOVE, eventTime);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (index >= 0)
        {
          setCoords(index, x, y);
          event = obtain(pointers.size() == 1 ? MotionEvent.ACTION_UP
              : MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), eventTime);
          pointers.remove(index);
          coords.remove(index);
        }
        break;
      case MotionEvent.ACTION_CANCEL:
        if (!pointers.isEmpty())
        {
          event = obtain(MotionEvent.ACTION_CANCEL, eventTime);
          pointers.clear();
          coords.clear();
        }
        break;
      case MotionEvent.ACTION_HOVER_MOVE:
        if (pointers.isEmpty())
        {
          event = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_HOVER_MOVE, x, y, 0);
          event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        }
        break;
    }
    return event;
  }

  private int indexOf(int pointerId)
  {
    for (int i = 0; i < pointers.size(); i++)
    {
      if (pointers.get(i).id == pointerId)
        return i;
    }
    return -1;
  }

  private void setCoords(int index, int x, int y)
  {
    MotionEvent.PointerCoords c = coords.get(index);
    c.x = x;
    c.y = y;
    c.pressure = 1.0f;
    c.size = 1.0f;
  }

  private MotionEvent obtain(int action, long eventTime)
  {
    return MotionEvent.obtain(downTime, eventTime, action, pointers.size(),
        pointers.toArray(new MotionEvent.PointerProperties[pointers.size()]),
        coords.toArray(new MotionEvent.PointerCoords[coords.size()]),
        0, 0, 1.0f, 1.0f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
  }
}
