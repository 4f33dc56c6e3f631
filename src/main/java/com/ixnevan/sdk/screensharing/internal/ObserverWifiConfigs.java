/*
 * Polls the saved Wi-Fi configurations every 8000 ms. It sends a WifiConfigs notification carrying
 * true whenever the list differs from the last snapshot.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.List;

class ObserverWifiConfigs extends ManagedResourceHandler {
    class WifiConfigsTask extends PeriodicMonitor {
        private List<WifiNetwork> lastConfigs = null;

        public WifiConfigsTask() {
            super(8000);
        }

        @Override
        protected void onStart() {
            // Takes a baseline before ticking starts, so the first tick reports only real changes.
            lastConfigs = WifiConfigurationHelper.getConfigurations();
            super.onStart();
        }

        @Override
        protected void onTick() {
            List<WifiNetwork> newConfigs = WifiConfigurationHelper.getConfigurations();

            if (hasChanged(newConfigs)) {
                lastConfigs = newConfigs;

                notifyListeners(SystemInfoType.WifiConfigs, new BooleanProperty(true));
            }
        }

        private boolean hasChanged(List<WifiNetwork> newConfigs) {
            // A null snapshot counts as a change; otherwise List.equals compares size, order and
            // each element.
            return lastConfigs == null || !lastConfigs.equals(newConfigs);
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Clears the snapshot so a restart takes a fresh baseline in onStart.
            lastConfigs = null;
        }
    }

    public ObserverWifiConfigs(MessageListener listener) {
        super(listener, new SystemInfoType[]{SystemInfoType.WifiConfigs});
    }

    @Override
    protected AbstractMonitor createMonitor() {
        return new WifiConfigsTask();
    }
}
