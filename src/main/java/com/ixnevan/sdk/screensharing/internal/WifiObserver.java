package com.ixnevan.sdk.screensharing.internal;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reports whether Wi-Fi is enabled and the IP address, SSID and MAC address of the current
 * connection, each only while its flag is enabled and only when it differs from the last one sent.
 */
class WifiObserver extends ManagedResourceHandler {

	public WifiObserver(MessageListener listener) {
		super(listener, new SystemInfoType[] { SystemInfoType.WifiEnabled, SystemInfoType.WifiIpAddress,
				SystemInfoType.WifiSSID, SystemInfoType.WifiMacAddress });
	}

	@Override
	protected AbstractMonitor createMonitor() {
		return new WifiStateReceiver();
	}

	class WifiStateReceiver extends ReceiverComponent {

		/**
		 * The last text sent per type, so an unchanged value is not sent again.
		 */
		private final Map<SystemInfoType, String> lastValues = new EnumMap<SystemInfoType, String>(SystemInfoType.class);

		public WifiStateReceiver() {
			super(new IntentFilter() {
				{
					this.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
					this.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				}
			});
		}

		@Override
		protected void onReceived(Intent stickyIntent) {
			update();
		}

		@Override
		protected void onIntent(Intent intent) {
			update();
		}

		@Override
		protected void onUnregistered() {
			// The first value after the next registration is always reported.
			lastValues.clear();
		}

		private void update() {
			// Nothing is reported while the service is missing or is not a WifiManager.
			Object service = ContextHelper.getSystemService("wifi");
			if (!(service instanceof WifiManager)) {
				return;
			}
			WifiManager manager = (WifiManager) service;
			report(SystemInfoType.WifiEnabled, new BooleanProperty(manager.isWifiEnabled()));

			WifiInfo info = manager.getConnectionInfo();
			// Without connection info only the enabled flag is reported; the last address values
			// stay recorded as they were.
			if (info != null) {
				report(SystemInfoType.WifiIpAddress, new StringDataValue(Formatter.formatIpAddress(info.getIpAddress())));
				String ssid = info.getSSID();
				// The SSID is reported and compared without double quotes.
				report(SystemInfoType.WifiSSID, new StringDataValue(ssid != null ? ssid.replaceAll("\"", "") : null));
				report(SystemInfoType.WifiMacAddress, new StringDataValue(info.getMacAddress()));
			}
		}

		private void report(SystemInfoType type, TypedValue value) {
			String text = value.valueToString();
			// A type that is not acquired is neither sent nor recorded, so its current value goes
			// out on the first update after it is acquired.
			if (isAcquired(type) && !text.equals(lastValues.get(type))) {
				lastValues.put(type, text);
				notifyListeners(type, value);
			}
		}
	}
}
