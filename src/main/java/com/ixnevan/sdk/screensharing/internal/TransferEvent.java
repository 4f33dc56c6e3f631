package com.ixnevan.sdk.screensharing.internal;

/**
 * Transfer events.<br />
 * This enum describes the possible messages of a file transmission.<br />
 */
public enum TransferEvent implements EnumValue.EnumValueType {
	/**
	 * This value indicates that a download has started
	 */
	DownloadStarted,
	/**
	 * This values indicates that an upload has started
	 */
	UploadStarted,
	/**
	 * This values indicates that a file transfer received an update for the progress.
	 */
	Update,
	/**
	 * This values indicates that a file transfer has finished its work.
	 */
	Finished,
	/**
	 * This values indicates that a file transfer ended with an error.
	 */
	Error;
}
