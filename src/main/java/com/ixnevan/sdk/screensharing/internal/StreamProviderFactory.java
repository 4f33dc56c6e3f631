package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The StreamProvider behind SubscriptionCleaner: one observer per type for the data the
 * remote-support modules subscribe to (process and service lists, system log, screenshots, Wi-Fi
 * configurations). The monitoring observers come from ObserverFactories instead.
 */
class StreamProviderFactory implements StreamProvider
{
  /**
   * Must list exactly the types createStream can build, since isStreamActive answers from this set
   * alone and not from whether an observer exists yet.
   */
  private static final EnumSet<SystemInfoType> SUPPORTED_TYPES = EnumSet.of(SystemInfoType.ProcessList,
      SystemInfoType.ServiceList, SystemInfoType.SystemLogs, SystemInfoType.Screenshot, SystemInfoType.WifiConfigs);

  private final Map<SystemInfoType, ObserverBase> observers = new EnumMap<SystemInfoType, ObserverBase>(SystemInfoType.class);

  public static StreamProvider create()
  {
    return new StreamProviderFactory();
  }

  private StreamProviderFactory()
  {
  }

  @Override
  public ArrayList<FeatureCode> getStreams()
  {
    // These types carry no monitoring feature codes.
    return new ArrayList<FeatureCode>(0);
  }

  @Override
  public boolean isStreamActive(SystemInfoType type)
  {
    return SUPPORTED_TYPES.contains(type);
  }

  @Override
  public synchronized ObserverBase getStream(SystemInfoType type)
  {
    // Null until createStream has made this type's observer, and again after clearStreams.
    return observers.get(type);
  }

  @Override
  public synchronized ObserverBase createStream(SystemInfoType type, MessageListener listener)
  {
    // As in ObserverFactory, the listener is used only when the type's observer is first made.
    ObserverBase observer = observers.get(type);
    if (observer == null) {
      switch (type) {
      case ProcessList:
        observer = new ProcessListObserver(listener);
        break;
      case ServiceList:
        observer = new ServiceListHandler(listener);
        break;
      case SystemLogs:
        observer = new ObserverSystemLogs(listener);
        break;
      case Screenshot:
        observer = new ScreenshotObserver(listener);
        break;
      case WifiConfigs:
        observer = new ObserverWifiConfigs(listener);
        break;
      default:
        // An unsupported type is not cached, so every later call for it logs again and returns
        // null.
        Logging.warning("StreamProviderFactory", "MonitorType " + type.name() + " not supported");
        return null;
      }
      observers.put(type, observer);
    }
    return observer;
  }

  @Override
  public synchronized void clearStreams()
  {
    for (ObserverBase observer : observers.values()) {
      // Each observer is released before the map is cleared, so the next createStream builds a
      // fresh observer with the listener given at that time.
      observer.release();
    }
    observers.clear();
  }
}
