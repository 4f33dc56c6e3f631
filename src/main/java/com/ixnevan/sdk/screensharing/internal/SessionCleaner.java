/*
 * Lazily created process-wide ObserverManager. It builds its stream provider on first use, and
 * resetInstance tears it down so the next getInstance starts from scratch.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.Map;

public class SessionCleaner extends ObserverManager {

  protected static SessionCleaner instance = null;

  private StreamProvider sStreamProvider = null;

  private SessionCleaner() {
    super(true);
  }

  public static SessionCleaner getInstance() {
    if (instance == null) {
      instance = new SessionCleaner();
    }
    return instance;
  }

  public static synchronized void resetInstance() {
    if (instance != null) {
      // Resets observer state and drops the stream provider before releasing the instance, so a
      // later instance builds a new provider.
      instance.reset();
      instance.sStreamProvider = null;
    }
    instance = null;
  }

  @Override
  protected StreamProvider getMonitorManager() {
    // The provider is created once per instance on first request and reused after that.
    if (sStreamProvider == null) {
      sStreamProvider = ObserverFactories.createStreamProvider();
    }
    return sStreamProvider;
  }

  @Override
  public Map<SystemInfoType, TypedValue> getLastData() {
    return super.getLastData();
  }
}
