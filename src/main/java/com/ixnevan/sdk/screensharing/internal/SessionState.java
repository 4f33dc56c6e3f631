package com.ixnevan.sdk.screensharing.internal;

/**
 * Outcome of a session.
 */
public enum SessionState {
	/**
	 * unknown
	 */
	Unknown,
	/**
	 * LoginSucceeded
	 */
	LoginSucceeded,
	/**
	 * LoginFailed
	 */
	LoginFailed,
	/**
	 * Ended
	 */
	Ended,
	/**
	 * Interrupted
	 */
	Interrupted,
	
}
