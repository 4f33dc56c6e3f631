package com.ixnevan.sdk.screensharing.api;

/**
 * Called on the main thread when a started session ends or fails.
 */
public interface TVSessionCallback
{
	void onTVSessionEnd();

	/**
	 * Reports a failure of a started session; onTVSessionEnd covers its end.
	 */
	void onTVSessionError(TVSessionError error);
}
