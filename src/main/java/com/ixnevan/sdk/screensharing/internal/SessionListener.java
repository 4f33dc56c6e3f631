package com.ixnevan.sdk.screensharing.internal;

/**
 * Notified when a remote session stream opens or closes.
 */
public interface SessionListener {

	/**
	 * A remote session opened
	 * @param message
	 * @param streamType
	 */
	void onSessionOpened(RemoteSupportMessage message, ScreenSharingTypes.StreamType streamType);
	
	/**
	 * A remote session closed
	 * @param message
	 * @param streamType 
	 */
	void onSessionClosed(RemoteSupportMessage message, ScreenSharingTypes.StreamType streamType);

}
