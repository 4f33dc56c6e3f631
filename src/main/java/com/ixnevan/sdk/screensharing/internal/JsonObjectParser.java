/*
 * Static helpers that turn JSON text or arrays into lists of JSONObject and read one Wi-Fi
 * configuration object into a WifiNetwork. The string overload parses an array and hands it to the
 * array overload. Each Wi-Fi field is read in its own try block, so a bad field is logged and left
 * null without losing the others.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectParser {
	public static List<JSONObject> parseJsonObjects(String command) {
		// Null input or text that is not a JSON array returns null rather than an empty list.
		List<JSONObject> ret = null;
		if (command != null) {
			JSONArray array;
			try {
				array = new JSONArray(command);
				ret = parseJsonObjects(array);
			} catch (JSONException e) {
				Logging.warning("JSONParser", "JSONException in createJSONObjects: " + e.getMessage());
			}
		}
		return ret;
	}

	public static List<JSONObject> parseJsonObjects(JSONArray array) {
		List<JSONObject> ret = null;

		if (array != null) {
			ret = new LinkedList<JSONObject>();

			// Elements that are not objects throw, get logged and are skipped, so the list can be
			// shorter than the array.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj;
				try {
					obj = array.getJSONObject(i);
					if (obj != null) {
						ret.add(obj);
					}
				} catch (JSONException e) {
					Logging.warning("JSONParser", "JSONException in createJSONObjects: " + e.getMessage());
				}
			}
		}
		return ret;
	}

	public static WifiNetwork parseWifiConfiguration(JSONObject obj) {
		if (obj != null) {
			String uid = null;
			try {
				String key = FeatureCode.MWC_IDENTIFIER.name();
				if (obj.has(key))
					uid = obj.getString(key);
			} catch (JSONException e) {
				Logging.error("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
			}

			String ssid = null;
			try {
				String key = FeatureCode.MWC_SSID.name();
				if (obj.has(key))
					ssid = obj.getString(key);
			} catch (JSONException e) {
				Logging.error("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
			}

			WifiField.Security encryption = null;
			try {
				String key = FeatureCode.MWC_ENCRYPTION_TYPE.name();
				if (obj.has(key))
					encryption = WifiField.Security.fromCode(obj.getInt(key));
			} catch (JSONException e) {
				Logging.error("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
			}

			String password = null;
			try {
				String key = FeatureCode.MWC_PASSWORD.name();
				if (obj.has(key))
					password = obj.getString(key);
			} catch (JSONException e) {
				Logging.warning("JSONParser", "JSONException at parsing WifiConfiguration: " + e.getMessage());
			}

			// -1 means no usable id: the identifier key is missing or not an integer, so "abc"
			// leaves id at -1.
			int id = -1;
			if (uid != null) {
				try {
					id = Integer.parseInt(uid);
				} catch (NumberFormatException e) {
					Logging.warning("JSONParser", "NumberFormatException at parsing WifiConfiguration: " + e.getMessage());
				}
			}

			// Either an id or an SSID is enough. With only an SSID, id is -1, and encryption and
			// password may still be null.
			if (id != -1 || ssid != null)
				return new WifiNetwork(id, ssid, encryption, password);
			else
				Logging.error("JSONParser", "parseWifiConfiguration: Neither uid nor ssid");
		}
		return null;
	}
}
