/*
 * Routes monitor data from streams to listeners registered by type and observer id, optionally
 * caching the latest value of each type. Subclasses supply the StreamProvider, which is fetched
 * anew on every operation. addObserver acquires an existing stream or creates one wired to
 * dataListener, registers the listener and, when caching, replays the cached value. Streams push
 * data through dataListener into notifyObservers, which updates the cache and calls each listener
 * of that type. Dropping the last listener of a type releases its stream and its cached value.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ObserverManager
{
    /**
     * Fixed at construction; when false, lastData is null and getLastData throws.
     */
    private final boolean cacheData;
    private final Map<SystemInfoType, TypedValue> lastData;
    /**
     * Per type, a map from observer id to listener; the inner maps are concurrent so
     * notifyObservers can iterate them after leaving the outer lock.
     */
    private final Map<SystemInfoType, Map<Integer, SessionEventListener>> listeners;

    protected ObserverManager(boolean cacheData)
    {
        this.cacheData = cacheData;
        // Every later use of lastData checks cacheData first, so the null here is never
        // dereferenced.
        this.lastData = cacheData ? new EnumMap<SystemInfoType, TypedValue>(SystemInfoType.class) : null;
        this.listeners = new EnumMap<SystemInfoType, Map<Integer, SessionEventListener>>(SystemInfoType.class);
    }

    protected abstract StreamProvider getMonitorManager();

    /**
     * Streams are cleared through the provider, then all listeners and cached values, each under
     * its own lock.
     */
    protected synchronized void reset()
    {
        getMonitorManager().clearStreams();
        synchronized (listeners) {
            listeners.clear();
        }
        if (cacheData) {
            synchronized (lastData) {
                lastData.clear();
            }
        }
    }

    public boolean addObserver(SystemInfoType monitorType, int id, SessionEventListener listener)
    {
        // Passes true, so a new observer receives the cached value at once when caching is on.
        return addObserver(monitorType, id, listener, true);
    }

    /**
     * Returns true only when the stream accepts the acquire; a null type or listener, an inactive
     * type, or a failed stream creation all return false.
     */
    public boolean addObserver(SystemInfoType monitorType,
                               int id, SessionEventListener listener,
                               boolean sendLastData)
    {
        boolean added = false;
        if (monitorType != null && listener != null) {
            final StreamProvider streamProvider = getMonitorManager();
            if (!streamProvider.isStreamActive(monitorType)) {
                Logging.warning("ObserverManager", "monitor type not supported!");
            } else {
                ObserverBase observerBase = streamProvider.getStream(monitorType);
                if (observerBase == null) {
                    // The new stream is wired to dataListener, which is how its data reaches
                    // notifyObservers.
                    observerBase = streamProvider.createStream(monitorType, dataListener);
                    if (observerBase == null) {
                        return false;
                    }
                }
                synchronized (listeners) {
                    // Acquire and registration share the listeners lock, so a concurrent removal
                    // sees both or neither.
                    added = observerBase.acquire(monitorType);
                    if (added) {
                        Map<Integer, SessionEventListener> observerIds =
                            listeners.get(monitorType);
                        if (observerIds == null) {
                            // Created on the first listener of a type, with initial capacity 1 and
                            // concurrency level 2.
                            observerIds =
                                    new ConcurrentHashMap<Integer, SessionEventListener>(1,
                                                                                        0.75f,
                                                                                        2);
                        }
                        // Reusing an id for the same type replaces the earlier listener.
                        observerIds.put(id, listener);
                        listeners.put(monitorType, observerIds);
                    }
                }
                // The cached value is read under the lock but delivered outside it. Example: if
                // the type last delivered value v, the new listener gets onMonitorData(id, type,
                // v) immediately.
                if (cacheData && added && sendLastData) {
                    TypedValue lastData;
                    synchronized (this.lastData) {
                        lastData = this.lastData.get(monitorType);
                    }
                    if (lastData != null) {
                        listener.onMonitorData(id, monitorType, lastData);
                    }
                }
            }
        }
        return added;
    }

    /**
     * Acts only when the type's stream exists and is acquired; removing an unknown id still
     * releases the stream if the type has no listeners left.
     */
    public void removeObserver(SystemInfoType monitorType, int id)
    {
        if (monitorType != null) {
            StreamProvider streamProvider = getMonitorManager();
            final ObserverBase observerBase = streamProvider.getStream(monitorType);

            if (observerBase != null && observerBase.isAcquired(monitorType)) {
                Map<Integer, SessionEventListener> observerIds;
                synchronized (listeners) {
                    observerIds = listeners.get(monitorType);
                    if (observerIds != null && observerIds.remove(id) != null) {
                        listeners.put(monitorType, observerIds);
                    }
                }
                // Checked outside the lock; an empty or missing listener map releases the stream
                // and drops the cached value.
                if (observerIds == null || observerIds.size() == 0) {
                    observerBase.release(monitorType);
                    if (cacheData) {
                        synchronized (this.lastData) {
                            this.lastData.remove(monitorType);
                        }
                    }
                }
            }
        }
    }


    /**
     * Removes the id from every registered type, releasing the stream and cached value of each
     * type left without listeners.
     */
    public void removeObserverById(int nObserverId)
    {
        Set<SystemInfoType> keys;
        synchronized (listeners) {
            keys = listeners.keySet();
            // Nothing is registered, so there is nothing to remove or release.
            if (keys == null || keys.isEmpty()) {
                return;
            }

        }

        StreamProvider streamProvider = getMonitorManager();

        for (SystemInfoType monitorType : keys) {
            Map<Integer, SessionEventListener> observerIds;
            synchronized (listeners) {
                observerIds = listeners.get(monitorType);
                if (observerIds != null && observerIds.remove(nObserverId) != null) {
                    listeners.put(monitorType, observerIds);
                }
            }
            if (observerIds == null || observerIds.size() == 0) {
                // Unlike removeObserver, this path releases without first checking isAcquired.
                final ObserverBase observerBase = streamProvider.getStream(monitorType);
                if (observerBase != null) {
                    observerBase.release(monitorType);

                    if (cacheData) {
                        synchronized (this.lastData) {
                            this.lastData.remove(monitorType);
                        }
                    }
                }
            }
        }
    }

    public ArrayList<FeatureCode> getMonitorList()
    {
        StreamProvider streamProvider = getMonitorManager();
        // Yields null when the subclass has no provider.
        return streamProvider == null ? null : streamProvider.getStreams();
    }

    /**
     * Returns a copy, so callers cannot change the cache; throws when caching is off.
     */
    protected Map<SystemInfoType, TypedValue> getLastData()
    {
        if (!cacheData) {
            throw new UnsupportedOperationException("getLastData() not supported on local observers");
        }
        synchronized (lastData) {
            return new EnumMap<SystemInfoType, TypedValue>(lastData);
        }
    }

    private void notifyObservers(SystemInfoType monitorType, TypedValue data)
    {
        if (monitorType != null && data != null) {
            // The value is cached even when no listener is registered, so a later observer still
            // gets it by replay.
            if (cacheData) {
                synchronized (lastData) {
                    lastData.put(monitorType, data);
                }
            }
            Map<Integer, SessionEventListener> observerIds;
            synchronized (listeners) {
                observerIds = listeners.get(monitorType);
            }
            if (observerIds == null) {
                Logging.error("ObserverManager", "Could not send monitor data: No listener registered.");
            } else {
                // Each listener is fetched again and checked for null because it may have been
                // removed during iteration.
                for (Integer observerId : observerIds.keySet()) {
                    SessionEventListener listener = observerIds.get(observerId);
                    if (listener != null) {
                        listener.onMonitorData(observerId, monitorType, data);
                    }
                }
            }
        }
    }

    /**
     * Handed to createStream; every stream message enters here and goes on to notifyObservers.
     */
    private final MessageListener dataListener = new MessageListener()
    {
        @Override public void onMessage(SystemInfoType type, TypedValue data)
        {
            notifyObservers(type, data);
        }
    };
}
