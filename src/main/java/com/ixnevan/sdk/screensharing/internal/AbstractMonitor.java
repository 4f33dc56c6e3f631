package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

/**
 * Lifecycle is Stopped -> Running -> Stopped ... -> Destroyed; Destroyed is terminal, so start and
 * stop after destroy only log a warning.
 */
public abstract class AbstractMonitor
{
  private State state;
  private final Object lock;
  
  public AbstractMonitor()
  {
    this.state = State.Stopped;
    
    this.lock = new Object();
  }
  
  public final boolean isRunning()
  {
    return this.state == State.Running;
  }
  
  public final boolean isDestroyed()
  {
    return this.state == State.Destroyed;
  }
  
  public final void start()
  {
    // All transitions happen under one lock, so onStart, onStop and onDestroy run while it is held
    // and never overlap each other.
    synchronized (this.lock)
    {
      switch (this.state)
      {
      case Running: 
        Logging.warning("TVMonitor", "Trying to start an already running monitor");
        
        return;
      case Stopped: 
        // The state is set before the hook runs, so isRunning is already true inside onStart.
        this.state = State.Running;
        
        onStart();
        
        return;
      case Destroyed: 
        Logging.warning("TVMonitor", "Trying to start an already destroyed monitor");
        
        return;
      }
      Logging.error("TVMonitor", "Unknown enum value " + this.state);
    }
  }
  
  public final void stop()
  {
    synchronized (this.lock)
    {
      switch (this.state)
      {
      case Running: 
        this.state = State.Stopped;
        
        onStop();
        
        return;
      case Stopped: 
        Logging.warning("TVMonitor", "Trying to stop an already stopped monitor");
        
        return;
      case Destroyed: 
        Logging.warning("TVMonitor", "Trying to stop a destroyed monitor");
        
        return;
      }
      Logging.error("TVMonitor", "Unknown enum value " + this.state);
    }
  }
  
  public final void destroy()
  {
    synchronized (this.lock)
    {
      switch (this.state)
      {
      // Falls through on purpose: a running monitor is stopped first (onStop runs), then
      // destroyed. The nested stop() re-enters the same lock, which Java monitors allow.
      case Running: 
        stop();
      case Stopped: 
        this.state = State.Destroyed;
        
        onDestroy();
        
        return;
      case Destroyed: 
        Logging.warning("TVMonitor", "Trying to destroy an already destroyed monitor");
        
        return;
      }
      Logging.error("TVMonitor", "Unknown enum value " + this.state);
    }
  }
  
  protected abstract void onStart();
  
  protected abstract void onStop();
  
  protected abstract void onDestroy();
  
  static enum State
  {
    Running,  Stopped,  Destroyed;
    
    private State() {}
  }
}
