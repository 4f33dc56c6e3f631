/*
 * Produces a per-device id string that is cached in memory and saved under the MID key in
 * encrypted preferences, so later runs reuse it. Generation combines the Wi-Fi MAC address and the
 * telephony device id into a string with a fixed prefix. Zero placeholders stand in when either
 * value is unavailable, and random digits replace both when both are. The first getMachineId call
 * may block for about five seconds while it waits for a MAC address.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.ixnevan.corelib.logging.Logging;

import java.util.Random;

public class MachineIdHandler
{
	private static String cachedId = null;
	
	public static String getMachineId() throws ScreenSharingException
	{
		if(cachedId == null)
			cachedId = loadOrCreateId();
		
		return cachedId;
	}
	
	private static String loadOrCreateId() throws ScreenSharingException
	{
		EncryptedPreferenceManager prefManager = EncryptedPreferenceManager.getInstance();
		// An empty stored value means no id exists yet, so one is generated and saved.
		String mid = prefManager.getString("MID", "");
		if (mid.equals(""))
		{
			Logging.info("MIDHandler", "create MID");
			mid = generateId();
			prefManager.putString("MID", mid);
		}

		return mid;
	}

	private static String generateId() throws ScreenSharingException
	{
		String imei = null;
		String mac = null;
		
		TelephonyManager manager = ((TelephonyManager)ContextHelper.getSystemService("phone"));
		if (manager != null)
			imei = manager.getDeviceId();
		if (imei == null) {
			imei = "0000000";
			Logging.error("MIDHandler", "could not determine IMEI");
		}

		WifiManager wifiMan = (WifiManager) ContextHelper.getSystemService("wifi");
		if (wifiMan != null) {
			boolean hasPermission = ContextHelper.getContext().checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED;
			boolean wifiEnabled = wifiMan.isWifiEnabled();

			// Wi-Fi is switched on only when it was off and the permission is held, and the same
			// condition switches it back off afterwards.
			if (wifiEnabled == false && hasPermission)
				wifiMan.setWifiEnabled(true);

			long startTime = SystemClock.elapsedRealtime();
			long curTime = startTime;
			long maxDuration = 5000;

			// poll for the MAC address for up to maxDuration milliseconds
			while (true) {
				mac = wifiMan.getConnectionInfo().getMacAddress();
				if (mac != null) {
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						// do nothing
					}

					// curTime stays at startTime, so polling ends 5000 ms after it began. An
					// interrupted sleep is ignored and polling continues.
					if (curTime + maxDuration <= SystemClock.elapsedRealtime())
						break;
				}
			}

			if (wifiEnabled == false && hasPermission)
				wifiMan.setWifiEnabled(false);
		} else
			Logging.error("MIDHandler",
					"error obtaining mac address: WifiManager is null");

		if (mac != null)
			mac = mac.replace(":", "");
		else {
			Logging.error("MIDHandler", "error obtaining mac address");
			mac = "000000000000";
		}

		if ("000000000000".equals(mac))
		{
			if ("0000000".equals(imei)) {
				Random r = new Random();
				
				String sl;
				
				do {
					sl = String.valueOf(r.nextLong());
				} while (sl.length() < 13);
				
				// Keeps the 12 characters after the first one, which drops the leading minus sign
				// on negative values.
				mac = String.valueOf(r.nextLong()).substring(1, 12 + 1);
				
				do {
					sl = String.valueOf(r.nextLong());
				} while (sl.length() < 8);
				
				// Example: "-4821937465" gives "4821937android".
				imei = sl.substring(1, 7 + 1) + "android";
				Logging.error("MIDHandler", "generating random id");
			}
			else if ("004999010640000".equals(imei))
			{
				throw new ScreenSharingException("IMEI " + imei + " is not valid");
			}
		}
		return "0x768_" + mac + "_" + imei;
	}
}
