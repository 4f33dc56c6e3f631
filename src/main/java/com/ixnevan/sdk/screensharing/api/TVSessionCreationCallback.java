package com.ixnevan.sdk.screensharing.api;

/**
 * Called on the main thread with the result of ScreenSharingManager.createSession.
 */
public interface TVSessionCreationCallback
{
	/**
	 * The session arrives unstarted; the host sets its callback and then calls start.
	 */
	void onTVSessionCreationSuccess(TVSession session);

	void onTVSessionCreationFailed(TVCreationError error);
}
