/*
 * Lazily created singleton ObserverManager whose StreamProvider comes from StreamProviderFactory
 * on first request. destroy resets the instance and drops both the provider and the singleton, so
 * the next getInstance builds a fresh one.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SubscriptionCleaner extends ObserverManager
{
  private static SubscriptionCleaner instance = null;
  private StreamProvider streamProvider = null;

  private SubscriptionCleaner() {
    super(false);
  }

  public static synchronized ObserverManager getInstance() {
    if (instance == null) {
      instance = new SubscriptionCleaner();
    }
    return instance;
  }

  public static synchronized void destroy()
  {
    if (instance != null) {
      instance.reset();
      instance.streamProvider = null;
    }
    instance = null;
  }

  @Override
  protected StreamProvider getMonitorManager()
  {
    if (this.streamProvider == null) {
      this.streamProvider = StreamProviderFactory.create();
    }
    return this.streamProvider;
  }
}
