/*
 * Base for observers that report typed system readings to one MessageListener. The supported types
 * are fixed at construction, each with an acquired flag that starts false. Subclasses set flags
 * through setAcquired, test them with isAcquired, and send values with notifyListeners, which runs
 * the listener call on a background executor. release clears every flag and then calls onRelease
 * while holding the map's lock.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class ObserverBase
{
  /**
   * Static, so all observer instances share this one thread; ordered tasks run one at a time in
   * submission order across all observers.
   */
  private static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();
  private final MessageListener messageListener;
  private final Map<SystemInfoType, Boolean> states;

  public ObserverBase(MessageListener paramMessageListener, SystemInfoType[] paramArrayOfSessionDetails)
  {
    if ((paramMessageListener == null) || (paramArrayOfSessionDetails == null))
    {
      throw new IllegalArgumentException();
    }
    this.messageListener = paramMessageListener;
    // Duplicate types in the array collapse into one key.
    Map<SystemInfoType,Boolean> localVector = new ConcurrentHashMap<>(paramArrayOfSessionDetails.length);
    for (SystemInfoType s : paramArrayOfSessionDetails) {
      localVector.put(s, Boolean.valueOf(false));
    }
    this.states = localVector;
  }

  protected final void notifyListeners(SystemInfoType paramSessionDetails, TypedValue paramEventPayload)
  {
    notifyListeners(paramSessionDetails, paramEventPayload, false);
  }

  protected final void notifyListeners(SystemInfoType paramSessionDetails, TypedValue paramEventPayload, boolean paramBoolean)
  {
    // With true, the task waits behind earlier ordered tasks on the shared thread; the
    // two-argument overload always passes false.
    if (paramBoolean)
    {
      singleThreadExecutor.execute(new MessageTask(this.messageListener, paramSessionDetails, paramEventPayload));
      return;
    }
    ExecutorType.CACHEDTHREADPOOL.execute(new MessageTask(this.messageListener, paramSessionDetails, paramEventPayload));
  }

  protected final boolean isAcquired(SystemInfoType paramSessionDetails)
  {
    Boolean localBoolean = this.states.get(paramSessionDetails);
    // Unsupported types have no entry and read as not acquired.
    return localBoolean != null ? localBoolean.booleanValue(): false;
  }

  public final boolean isSupported(SystemInfoType paramSessionDetails)
  {
    return this.states.containsKey(paramSessionDetails);
  }

  public abstract boolean acquire(SystemInfoType paramSessionDetails);

  protected final boolean hasAcquiredTypes()
  {
    // Stops at the first true flag; an empty type array gives false.
    synchronized (this.states) {
      boolean bool = false;
      for (SystemInfoType localSessionDetails : this.states.keySet()) {
        boolean bool_1 = this.states.get(localSessionDetails).booleanValue();
        bool = bool_1;
        if (bool)
          break;
      }
      return bool;
    }
  }

  protected abstract void onRelease();

    public final void release(){
      // Flags are reset before onRelease runs, so the subclass sees nothing acquired; sharing this
      // lock with hasAcquiredTypes keeps that scan from running midway.
      synchronized (this.states) {
      Iterator iterator = this.states.keySet().iterator();
      while (iterator.hasNext()) {
          this.states.put((SystemInfoType) iterator.next(), Boolean.valueOf(false));
      }
      onRelease();
      }
    }

  protected final void setAcquired(SystemInfoType paramSessionDetails, boolean paramBoolean)
  {
    if (paramSessionDetails != null)
      this.states.put(paramSessionDetails, Boolean.valueOf(paramBoolean));
  }

  public abstract void release(SystemInfoType paramSessionDetails);
  static class MessageTask implements Runnable {
      private final MessageListener listener;
      private final SystemInfoType details;
      private final TypedValue payload;

      MessageTask(MessageListener listener, SystemInfoType details,
              TypedValue payload) {
          this.listener = listener;
          this.details = details;
          this.payload = payload;
      }

      @Override
      public void run() {
          this.listener.onMessage(this.details, this.payload);
      }

  }

}
