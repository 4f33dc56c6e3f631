package com.ixnevan.sdk.screensharing.internal;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixnevan.corelib.logging.Logging;

/**
 * Translates remote input into KeyEvents and MotionEvents and enqueues them; after shutdown every
 * inject call only logs an error.
 */
public class DefaultEventInjector
  implements EventInjector
{
  private AbstractEventQueue eventQueue = null;
  private PointerEventBuffer pointerEvents = null;
  
  public DefaultEventInjector(AbstractEventQueue eventQueue)
  {
    this.eventQueue = eventQueue;
    this.pointerEvents = new PointerEventBuffer();
  }
  
  @Override
  public void shutdown()
  {
    try
    {
      // Cleared before stopping so concurrent injects that read the field afterwards see null and
      // do not enqueue into a stopping queue.
      AbstractEventQueue eq = this.eventQueue;
      
      this.eventQueue = null;
      if (eq != null) {
        eq.stop();
      }
    }
    catch (InterruptedException e)
    {
      Logging.error("DefaultEventInjector", "catched InterruptedException while shutting down event queue");
    }
  }
  
  @Override
  public void injectUnicode(int unicodeChar)
  {
    // Read once into a local so a concurrent shutdown cannot null it between the check and the
    // use.
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      KeyEvent[] keyEvents = KeyCharacterResolver.getKeyEvents(unicodeChar);
      if (keyEvents != null) {
        for (KeyEvent keyEvent : keyEvents)
        {
          eq.enqueue(keyEvent);
        }
      } else {
        Logging.warning("DefaultEventInjector", "no key events found that would generate unicode character " + unicodeChar);
      }
    }
  }
  
  @Override
  public void injectKey(KeyInput key, KeyAction action)
  {
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      int keyCode = key.getKeyCode();
      // Keys mapping to code 0 are dropped silently.
      if (keyCode != 0)
      {
        int aid;
        switch (action)
        {
        case Down: 
          // 0 and 1 are KeyEvent.ACTION_DOWN and ACTION_UP; any other action is ignored.
          aid = 0;
          
          break;
        case Up: 
          aid = 1;
          
          break;
        default: 
          aid = -1;
        }
        if (aid >= 0)
        {
          long time = SystemClock.uptimeMillis();
          // Down and event time are the same instant with repeat count 0, so every key event is a
          // fresh press or release.
          KeyEvent keyEvent = new KeyEvent(time, time, aid, keyCode, 0);
          eq.enqueue(keyEvent);
        }
      }
    }
  }
  
  @Override
  public void injectKeyCode(int keyCode, KeyAction action)
  {
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      int aid;
      switch (action)
      {
      case Down: 
        aid = 0;
        
        break;
      case Up: 
        aid = 1;
        
        break;
      default: 
        aid = -1;
      }
      if (aid >= 0)
      {
        long time = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(time, time, aid, keyCode, 0);
        eq.enqueue(keyEvent);
      }
    }
  }
  
  @Override
  public void flushPointerEvents()
  {
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      for (MotionEvent event : this.pointerEvents.flush()) {
        if (event != null) {
          eq.enqueue(event);
        } else {
          Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
        }
      }
    }
  }
  
  @Override
  public void injectPointerAction(int pointerId, TouchAction action, int x, int y)
  {
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      int aid;
      switch (action)
      {
      case Down: 
        // Values are MotionEvent action codes: DOWN 0, UP 1, MOVE 2, CANCEL 3, HOVER_MOVE 7.
        aid = 0;
        
        break;
      case Move: 
        aid = 2;
        
        break;
      case Up: 
        aid = 1;
        
        break;
      case Hover: 
        aid = 7;
        
        break;
      case Cancel: 
        aid = 3;
        
        break;
      default: 
        aid = -1;
      }
      if (aid >= 0)
      {
        // The buffer builds the event with state from earlier pointers; a null result is logged
        // and dropped.
        MotionEvent event = this.pointerEvents.buildEvent(pointerId, aid, x, y);
        if (event != null) {
          eq.enqueue(event);
        } else {
          Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
        }
      }
    }
  }
  
  @Override
  public void injectPointerActionAt(int pointerId, TouchAction action, int x, int y, long timeDelta)
  {
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      int aid;
      switch (action)
      {
      case Down: 
        aid = 0;
        
        break;
      case Move: 
        aid = 2;
        
        break;
      case Up: 
        aid = 1;
        
        break;
      case Hover: 
        aid = 7;
        
        break;
      case Cancel: 
        aid = 3;
        
        break;
      default: 
        aid = -1;
      }
      if (aid >= 0)
      {
        MotionEvent event = this.pointerEvents.buildEventAt(pointerId, aid, x, y, timeDelta);
        if (event != null) {
          eq.enqueue(event);
        } else {
          Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
        }
      }
    }
  }
  
  @Override
  public void injectPointerMove(int pointerId, int x, int y)
  {
    AbstractEventQueue eq = this.eventQueue;
    if (eq == null) {
      Logging.error("DefaultEventInjector", "EventQueue is null");
    } else {
      // One move may expand into several events, each queued in order.
      for (MotionEvent event : this.pointerEvents.buildMoveEvents(pointerId, 0, x, y)) {
        if (event != null) {
          eq.enqueue(event);
        } else {
          Logging.error("DefaultEventInjector", "cannot queue pointer event: event is null");
        }
      }
    }
  }
}
