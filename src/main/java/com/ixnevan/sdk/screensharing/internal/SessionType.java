package com.ixnevan.sdk.screensharing.internal;

/**
 * Kinds of session.
 */
public enum SessionType {
	/**
	 * Unknown
	 */
	Unknown,
	/**
	 * RemoteControl
	 */
	RemoteControl,
	/**
	 * FileTransfer
	 */
	FileTransfer,
	/**
	 * Presentation
	 */
	Presentation,
	/**
	 * Meeting
	 */
	Meeting,
	
}
