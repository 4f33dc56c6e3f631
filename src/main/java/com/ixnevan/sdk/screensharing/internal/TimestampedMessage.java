package com.ixnevan.sdk.screensharing.internal;

/**
 * Event value that carries the time it was created or received.
 */
public class TimestampedMessage extends EventValue {

	private final long timestamp;

	public TimestampedMessage(long timestamp) {
		this.timestamp = timestamp;
	}

	public final long getTimestamp() {
		return timestamp;
	}
}
