/*
 * Holds an audio source's available and listening flags, of which only listening can be changed or
 * read; setting it reports whether anything changed.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

class AudioSourceProperties {

	private boolean sourceAvailable = false;
	private boolean sourceListening = false;

	public AudioSourceProperties() {
	}

	/**
	 * Returns true only when the value actually changed, so callers can skip notifications for
	 * repeated calls with the same value.
	 */
	public final boolean setSourceListening(boolean listening) {
		boolean notify = false;
		if (listening != sourceListening) {
			sourceListening = listening;
			notify = true;
			Logging.debug("AudioSourceProperties", "setSourceListening:" + listening);
		}
		return notify;
	}

	public final boolean isSourceListening() {
		return sourceListening;
	}

}
