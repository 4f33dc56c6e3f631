/*
 * Shares one lazily created monitor among the SystemInfoType values acquired on this observer.
 * acquire creates the monitor when it is missing or destroyed, marks the type and starts the
 * monitor. release unmarks the type and stops the monitor once no type is left. onRelease destroys
 * the monitor. The lock serialises creation, start, stop and destroy.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract class ManagedResourceHandler extends ObserverBase {

    private final Object lock = new Object();
    private AbstractMonitor monitor = null;

    public ManagedResourceHandler(
            MessageListener messageListener,
            SystemInfoType[] acquireTypes) {
        super(messageListener, acquireTypes);
    }

    @Override
    public final boolean acquire(SystemInfoType type) {
        if (type == null || !isSupported(type)) {
            return false;
        }
        if (isAcquired(type)) {
            return true;
        }

        synchronized (lock) {
            if (monitor == null || monitor.isDestroyed()) {
                monitor = createMonitor();
            }
            // createMonitor may return null; then no type is marked and acquire reports false.
            if (monitor == null) {
                return false;
            }

            setAcquired(type, true);

            if (!monitor.isRunning()) {
                monitor.start();
            }
        }

        return true;
    }

    @Override
    public final void release(SystemInfoType type) {
        if (type == null || !isSupported(type) || !isAcquired(type)) {
            return;
        }

        synchronized (lock) {
            setAcquired(type, false);

            // Stops rather than destroys, so a later acquire can restart the same monitor.
            if (!hasAcquiredTypes() && monitor.isRunning()) {
                monitor.stop();
            }
        }
    }

    @Override
    protected final void onRelease() {
        synchronized (lock) {
            monitor.destroy();
            monitor = null;
        }
    }

    protected abstract AbstractMonitor createMonitor();
}
