package com.ixnevan.teamviewerlib.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.BuildFlags;
import com.ixnevan.sdk.screensharing.internal.ConfigKey;
import com.ixnevan.sdk.screensharing.internal.ContextHelper;
import com.ixnevan.sdk.screensharing.internal.FlagCallback;
import com.ixnevan.sdk.screensharing.internal.HelperFuncs;
import com.ixnevan.sdk.screensharing.internal.MachineSettingKey;
import com.ixnevan.sdk.screensharing.internal.PositionListener;
import com.ixnevan.sdk.screensharing.internal.SettingKey;
import com.ixnevan.sdk.screensharing.internal.SettingsKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Key-value settings in three scopes. Machine and client settings live for the process; user
 * settings are kept in the app's shared preferences so they outlast it. A write that changes the
 * value notifies the listeners registered for its scope and key.
 */
public class Settings {

	public enum Scope {
		MACHINE, CLIENT, USER
	}

	private static final String TAG = "Settings";

	private static final int VERSION_MAJOR = 9;
	private static final int VERSION_MINOR = 0;
	private static final int VERSION_BUILD = 2372;

	private static final Settings instance = new Settings();

	/**
	 * Holds only machine and client values, keyed by entryName. User values never go here.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();
	/**
	 * Listeners per entry name, for all three scopes. Entries are only ever added, never removed.
	 */
	private final Map<String, List<Object>> listeners = new HashMap<String, List<Object>>();

	private Settings() {
	}

	public static Settings getInstance() {
		return instance;
	}

	private static String entryName(Scope scope, SettingKey key) {
		// E.g. CLIENT with key "X" gives "CLIENT\X". The prefix keeps the same key apart in
		// different scopes.
		return scope.name() + "\\" + key.getKey();
	}

	private static SharedPreferences getUserPreferences() {
		return ContextHelper.getContext().getSharedPreferences("TVSettings", Context.MODE_PRIVATE);
	}

	private synchronized Object read(Scope scope, SettingKey key) {
		if (scope == Scope.USER) {
			// User values are looked up by the bare key, without the scope prefix.
			return getUserPreferences().getAll().get(key.getKey());
		}
		return values.get(entryName(scope, key));
	}

	/**
	 * Stores the value and returns the previous one; the listeners of the entry are returned in
	 * listenersOut so they can be called outside the lock.
	 */
	private synchronized Object write(Scope scope, SettingKey key, Object value, List<Object> listenersOut) {
		// The old value is read under the same lock as the write, so the old/new pair given to
		// listeners matches this write.
		Object old = read(scope, key);
		if (scope == Scope.USER) {
			SharedPreferences.Editor editor = getUserPreferences().edit();
			if (value instanceof Integer) {
				editor.putInt(key.getKey(), (Integer) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key.getKey(), (Boolean) value);
			} else {
				// Any other value is cast to String, and a value of another type throws
				// ClassCastException here. For SharedPreferences, a null string removes the key.
				editor.putString(key.getKey(), (String) value);
			}
			// commit writes to disk before returning, and the settings lock is held all the while.
			editor.commit();
		} else {
			values.put(entryName(scope, key), value);
		}
		// Listeners are only collected here. The callers call them after the lock is released, so
		// a callback never runs while it is held.
		List<Object> registered = listeners.get(entryName(scope, key));
		if (registered != null) {
			listenersOut.addAll(registered);
		}
		return old;
	}

	public static String getString(Scope scope, SettingKey key) {
		Object value = instance.read(scope, key);
		// A missing entry, or one of another type, gives null.
		return (value instanceof String) ? (String) value : null;
	}

	public static int getInt(Scope scope, SettingKey key) {
		Object value = instance.read(scope, key);
		// A missing entry, or one of another type, gives 0, the same as a stored 0.
		return (value instanceof Integer) ? (Integer) value : 0;
	}

	public static void setString(Scope scope, SettingKey key, String value) {
		// String writes notify no one; the collected listeners are dropped.
		instance.write(scope, key, value, new ArrayList<Object>());
	}

	public static void setInt(Scope scope, SettingKey key, int value) {
		List<Object> toNotify = new ArrayList<Object>();
		Object old = instance.write(scope, key, value, toNotify);
		// A missing old value counts as 0, so writing 0 to a new entry notifies no one.
		int oldValue = (old instanceof Integer) ? (Integer) old : 0;
		for (Object listener : toNotify) {
			// Only PositionListeners are called, and only when the value changed. FlagCallbacks on
			// the same entry are skipped.
			if (listener instanceof PositionListener && oldValue != value) {
				((PositionListener) listener).onPositionChanged(oldValue, value);
			}
		}
	}

	public static void setValue(Scope scope, SettingKey key, boolean value) {
		List<Object> toNotify = new ArrayList<Object>();
		Object old = instance.write(scope, key, value, toNotify);
		// A missing old value counts as false, so a first write of false notifies no one.
		boolean oldValue = (old instanceof Boolean) && (Boolean) old;
		for (Object listener : toNotify) {
			// Only FlagCallbacks are called here. PositionListeners on the same entry are skipped.
			if (listener instanceof FlagCallback && oldValue != value) {
				((FlagCallback) listener).onFlags(oldValue, value);
			}
		}
	}

	private synchronized void addListener(Object listener, Scope scope, SettingKey key) {
		List<Object> registered = listeners.get(entryName(scope, key));
		if (registered == null) {
			registered = new ArrayList<Object>();
			listeners.put(entryName(scope, key), registered);
		}
		// No duplicate check, so a listener registered twice is called twice.
		registered.add(listener);
	}

	/** The callback gets the old and the new value when a setValue changes the entry. */
	public void registerListener(FlagCallback listener, Scope scope, SettingKey key) {
		addListener(listener, scope, key);
	}

	/** The listener gets the old and the new value when a setInt changes the entry. */
	public void registerListener(PositionListener listener, Scope scope, SettingKey key) {
		addListener(listener, scope, key);
	}

	/** The ID the master registered for this device; 0 while it has none. */
	public int getClientId() {
		return getInt(Scope.MACHINE, MachineSettingKey.P_REGISTERED_CLIENT_ID);
	}

	public String getDyngateId() {
		// Gives "0" while the device is not registered.
		return String.valueOf(getClientId());
	}

	public String getEmail() {
		return getString(Scope.USER, SettingsKey.P_ACCOUNT_EMAIL);
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public int getVersionMajor() {
		return VERSION_MAJOR;
	}

	public int getVersionMinor() {
		return VERSION_MINOR;
	}

	public int getBuildVersion() {
		return VERSION_BUILD;
	}

	/** Version numbers only, e.g. "9.0.2372". */
	public String getVersion() {
		return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_BUILD;
	}

	/** Version with the edition of this build, e.g. "9.0.2372 QS". */
	public String getVersionString() {
		return BuildFlags.getVersionString();
	}

	/** The time this build of the app was installed or last updated. */
	public Date getBuildDate() {
		Context context = ContextHelper.getContext();
		try {
			// lastUpdateTime equals the install time until the app is first updated.
			return new Date(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
		} catch (PackageManager.NameNotFoundException e) {
			Logging.error(TAG, "getBuildDate: " + e.getMessage());
		}
		// Epoch 0 when the package cannot be found.
		return new Date(0L);
	}

	/** This build is distributed by no partner and in no app group. */
	public int getPartnerId() {
		return 0;
	}

	public int getAppGroupIndex() {
		return 0;
	}

	public boolean getBeta() {
		return false;
	}

	public String getOperatingSystem() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceName() {
		return HelperFuncs.getDeviceName();
	}

	public void setV6LicenseType(int licenseType) {
		// Goes through setInt, so PositionListeners on this client entry are told when it changes.
		setInt(Scope.CLIENT, ConfigKey.P_TEAMVIEWER_LICENSE_TYPE, licenseType);
	}

	public void setV6AddOnChannels(int addOnChannels) {
		setInt(Scope.CLIENT, ConfigKey.P_TEAMVIEWER_LICENSE_ADDONCHANNELS, addOnChannels);
	}
}
