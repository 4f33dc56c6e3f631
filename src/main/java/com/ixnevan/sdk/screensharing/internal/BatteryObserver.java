/*
 * Turns Android battery broadcasts into change-only notifications for three readings: charge level
 * as a fraction, whether power is plugged in, and temperature. The outer observer declares those
 * three types as supported and gives the base class a receiver from createMonitor. Each delivered
 * intent is parsed only for the types currently acquired. Each reading is compared with the last
 * one reported for its type, so listeners hear about a value once and again only when it differs.
 * The cached values are cleared when the receiver is unregistered, so the first readings after
 * registering again are reported even if unchanged.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Intent;
import android.content.IntentFilter;

import com.ixnevan.corelib.logging.Logging;

class BatteryObserver extends ManagedResourceHandler {
    class BatteryReceiver extends ReceiverComponent {
        /**
         * Last values sent to listeners, one per type; null means nothing has been reported yet,
         * so the next reading of that type counts as a change.
         */
        private BooleanProperty lastCharging;
        private FloatValue2 lastLevel;
        private FloatValue2 lastTemperature;

        public BatteryReceiver() {
            // One filter covers the level and temperature updates and the plug and unplug events;
            // every intent goes through the same parser, and a reading whose extras are absent is
            // skipped.
            super(new IntentFilter() {
            {
                this.addAction(Intent.ACTION_BATTERY_CHANGED);
                this.addAction(Intent.ACTION_POWER_CONNECTED);
                this.addAction(Intent.ACTION_POWER_DISCONNECTED);
            }
        });
            this.lastTemperature = null;
            this.lastCharging = null;
            this.lastLevel = null;
        }

        /**
         * Returns true and stores the new value when there is no cached value or the value differs
         * by exact comparison; e.g. cached 0.45 and new 0.45 gives false, while new 0.46 gives
         * true. An unexpected type is logged and treated as changed.
         */
        private boolean hasChanged(SystemInfoType type, TypedValue state) {
            switch (type) {
                case BatteryLevel:
                    FloatValue2 level = (FloatValue2) state;
                    if (this.lastLevel == null || this.lastLevel.getFloatValue() != level.getFloatValue()) {
                        this.lastLevel = level;
                        return true;
                    }
                    return false;
                case BatteryChargingState:
                    BooleanProperty charging = (BooleanProperty) state;
                    if (this.lastCharging == null || this.lastCharging.getBooleanValue() != charging.getBooleanValue()) {
                        this.lastCharging = charging;
                        return true;
                    }
                    return false;
                case BatteryTemperature:
                    FloatValue2 temperature = (FloatValue2) state;
                    if (this.lastTemperature == null || this.lastTemperature.getFloatValue() != temperature.getFloatValue()) {
                        this.lastTemperature = temperature;
                        return true;
                    }
                    return false;
                default:
                    Logging.error("ObserverBattery", "Unknown enum! " + type.getCode());
                    return true;
            }
        }

        private void handleCharging(Intent intent) {
            // A missing extra reads as -1 and the reading is dropped; any positive plug value
            // counts as charging and 0 as not charging.
            int state = intent.getIntExtra("plugged", -1);
            if (state != -1) {
                BooleanProperty charging = new BooleanProperty(state > 0);
                if (hasChanged(SystemInfoType.BatteryChargingState, charging)) {
                    BatteryObserver.this.notifyListeners(SystemInfoType.BatteryChargingState, charging);
                }
            }
        }

        private void handleIntent(Intent intent) {
            if (intent != null) {
                // Each type is parsed only while acquired, so unacquired types never update their
                // cache.
                if (BatteryObserver.this.isAcquired(SystemInfoType.BatteryLevel)) {
                    handleLevel(intent);
                }
                if (BatteryObserver.this.isAcquired(SystemInfoType.BatteryChargingState)) {
                    handleCharging(intent);
                }
                if (BatteryObserver.this.isAcquired(SystemInfoType.BatteryTemperature)) {
                    handleTemperature(intent);
                }
            }
        }

        private void handleLevel(Intent intent) {
            int currentLevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            if (currentLevel != -1 && scale != -1) {
                // The level is normalised by the scale extra, e.g. level 45 with scale 100 gives
                // 0.45.
                FloatValue2 level = new FloatValue2((float)currentLevel / (float)scale);
                if (hasChanged(SystemInfoType.BatteryLevel, level)) {
                    BatteryObserver.this.notifyListeners(SystemInfoType.BatteryLevel, level);
                }
            }
        }

        private void handleTemperature(Intent intent) {
            int temp = intent.getIntExtra("temperature", -1);
            if (temp != -1) {
                // The raw extra is divided by ten, so 312 becomes 31.2.
                FloatValue2 temperature = new FloatValue2(temp / 10.0f);
                if (hasChanged(SystemInfoType.BatteryTemperature, temperature)) {
                    BatteryObserver.this.notifyListeners(SystemInfoType.BatteryTemperature, temperature);
                }
            }
        }

        protected void onIntent(Intent intent) {
            handleIntent(intent);
        }

        protected void onReceived(Intent intent) {
            handleIntent(intent);
        }

        protected void onUnregistered() {
            this.lastTemperature = null;
            this.lastCharging = null;
            this.lastLevel = null;
        }
    }
    public BatteryObserver(MessageListener listener) {
        // Only these three types are supported, and all start unacquired in the base class.
        super(listener, new SystemInfoType[]{SystemInfoType.BatteryLevel, SystemInfoType.BatteryChargingState, SystemInfoType.BatteryTemperature});
    }

    @Override
    protected AbstractMonitor createMonitor() {
        // Each call creates a new receiver, and so a new empty cache.
        return new BatteryReceiver();
    }
}
