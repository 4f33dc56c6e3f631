/*
 * Holds event parameters as typed values in an enum-keyed map, with a shared INSTANCE. Each put
 * wraps the raw value in the matching EventValue subclass and replaces any earlier value for that
 * parameter. Each typed getter casts the stored value back. A missing entry, or a value stored by
 * a different put, is logged and yields a default instead of an exception.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.EnumValue.EnumValueType;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EventProperties {
	/**
	 * EnumMap keeps entries in EventParam declaration order, and both getKeys and toString follow
	 * that order.
	 */
	private final Map<EventParam, EventValue> properties =
			new EnumMap<>(EventParam.class);

	public static final EventProperties INSTANCE = new EventProperties();

	public final Set<EventParam> getKeys()
	{
		// The returned set is a view backed by the map, so it also shows later puts.
		return properties.keySet();
	}
	
	public final EventValue get(EventParam parameter) {
		return properties.get(parameter);
	}

	public final void putBool(EventParam parameter, boolean value) {
		properties.put(parameter, new BoolValue(value));
	}

	public final void putInt(EventParam parameter, int value) {
		properties.put(parameter, new IntValue(value));
	}

	public final void putLong(EventParam parameter, long value) {
		// Longs are stored as TimestampedMessage and read back through getTimestamp in getLong.
		properties.put(parameter, new TimestampedMessage(value));
	}

	public final void putFloat(EventParam parameter, float value) {
		properties.put(parameter, new FloatValue(value));
	}

	public final void putString(EventParam parameter, String value) {
		properties.put(parameter, new TextValue(value));
	}

	public final void putBytes(EventParam parameter, byte[] value) {
		properties.put(parameter, new BytesValue(value));
	}

	public final void putEnumValue(EventParam parameter, EnumValueType value) {
		properties.put(parameter, new EnumValue(value));
	}

	public final boolean getBool(EventParam parameter) {
		boolean ret = false;
		try {
			// The cast throws ClassCastException when the parameter was stored by another put. For
			// example, putInt followed by getBool logs the error and returns false.
			BoolValue val = (BoolValue) properties.get(parameter);
			if (val != null) {
				ret = val.getValue();
			} else
				Logging.error("EventProperties", "getBool - entry not found: " + parameter);
		} catch (ClassCastException ex) {
			Logging.error("EventProperties", "getBool: " + ex.getMessage());
		}

		return ret;
	}

	public final int getInt(EventParam parameter) {
		int ret = 0;
		try {
			IntValue val = (IntValue) properties.get(parameter);
			if (val != null) {
				ret = val.getValue();
			} else
				Logging.error("EventProperties", "getInt - entry not found: " + parameter);
		} catch (ClassCastException ex) {
			Logging.error("EventProperties", "getInt: " + ex.getMessage());
		}

		return ret;
	}

	public final long getLong(EventParam parameter) {
		long ret = 0;
		try {
			// Example: after putInt(p, 7), getLong(p) fails the cast, logs, and returns 0 rather
			// than 7.
			TimestampedMessage val = (TimestampedMessage) properties.get(parameter);
			if (val != null) {
				ret = val.getTimestamp();
			} else
				Logging.error("EventProperties", "getLong - entry not found: " + parameter);
		} catch (ClassCastException ex) {
			Logging.error("EventProperties", "getLong: " + ex.getMessage());
		}

		return ret;
	}

	public final String getString(EventParam parameter) {
		// Defaults to an empty string, not null, for a missing or mistyped entry.
		String ret = "";
		try {
			TextValue val = (TextValue) properties.get(parameter);
			if (val != null)
				ret = val.getText();
			else
				Logging.error("EventProperties", "getString - entry not found: " + parameter);
		} catch (ClassCastException ex) {
			Logging.error("EventProperties", "getString: " + ex.getMessage());
		}

		return ret;
	}

	public final EnumValueType getEnumValue(EventParam parameter) {
		// Unlike the other getters, this default is null, so callers must check the result before
		// using it.
		EnumValueType ret = null;
		try {
			EnumValue val = (EnumValue) properties.get(parameter);
			if (val != null) {
				ret = val.getType();
			} else
				Logging.error("EventProperties", "getEnumValue - entry not found: " + parameter);
		} catch (ClassCastException ex) {
			Logging.error("EventProperties", "getEnumValue: " + ex.getMessage());
		}

		return ret;
	}

	@Override
	public String toString() {
		// Each entry becomes one line made of the key, a space, the value's toString and a
		// newline. An empty map gives an empty string.
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<EventParam, EventValue>> it = properties.entrySet().iterator();
		Map.Entry<EventParam, EventValue> pair;

		while (it.hasNext()) {
			pair = it.next();
			sb.append(pair.getKey());
			sb.append(' ');
			sb.append(pair.getValue());
			sb.append('\n');
		}
		return sb.toString();
	}
}
